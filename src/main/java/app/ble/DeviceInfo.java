/*
 * Holds one scanned device's name, address and signal text for display.
 */
package app.ble;

public class DeviceInfo {
    public String address;
    public String name;
    public String signal;
}
