package app.ble;

/**
 * Values of the latest monitor frame (type 1): switch and alarm bits, voltage, currents,
 * temperatures, Ah counters, running time, cycle count and meter.
 */
public class MonitorData {
    public byte switchState;
    public byte alarmFlags;
    public float totalVoltage;
    public float outCurrent;
    public float inCurrent;
    public float temperature1;
    public float temperature2;
    public float outAh;
    public float inAh;
    public int runningSeconds;
    public short cycleCount;
    public short meterPercent;
}
