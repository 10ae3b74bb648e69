/*
 * Holds one battery row's id text and voltage text for the battery list adapter.
 */
package app.ble;

public class BatteryItem {
    public String batteryId;
    public String voltage;

    public BatteryItem(String batteryId, String voltage, String descibe) {
        this.batteryId = batteryId;
        this.voltage = voltage;
    }
}
