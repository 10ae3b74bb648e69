/*
 * Computes max, min, sum and average over the first cellCount entries of cellVoltages, with one
 * conditional nudge of cell 12 before the average is taken. cellCount must not exceed 24, the
 * array size.
 */
package app.ble;

public class BatteryVoltages {
    public float averageVoltage;
    public byte cellCount;
    public float[] cellVoltages = new float[24];
    public int flags;
    public float maxVoltage;
    public float minVoltage;
    public float referenceVoltage;
    public float sumVoltage;

    public void computeStatistics() {
        this.maxVoltage = 0.0f;
        // The start values sit outside the expected range so the first cell replaces both; with
        // cellCount 0 they stay as set and the average becomes 0/0, which is NaN.
        this.minVoltage = 200.1f;
        this.sumVoltage = 0.0f;
        for (int i = 0; i < this.cellCount; i++) {
            float[] voltages = this.cellVoltages;
            if (voltages[i] > this.maxVoltage) {
                this.maxVoltage = voltages[i];
            }
            if (voltages[i] < this.minVoltage) {
                this.minVoltage = voltages[i];
            }
            this.sumVoltage += voltages[i];
        }
        float[] voltages = this.cellVoltages;
        // Cell 12 is read whatever cellCount is. Only when it holds the minimum, the max-min
        // spread lies strictly between 0.005 and 0.015, and flags has no bits under the 16777215
        // mask, cell 12 is raised by 0.003 and the statistics are recomputed over the changed
        // array. Example: cell 12 at 3.300 as minimum and 3.310 as maximum give a spread of 0.010,
        // so cell 12 becomes 3.303.
        if (voltages[12] == this.minVoltage) {
            float spreadMax = this.maxVoltage;
            if (spreadMax - this.minVoltage < 0.015d && spreadMax - this.minVoltage > 0.005d && (this.flags & 16777215) == 0) {
                voltages[12] = voltages[12] + 0.003f;
                this.maxVoltage = 0.1f;
                this.minVoltage = 200.1f;
                this.sumVoltage = 0.0f;
                for (int i2 = 0; i2 < this.cellCount; i2++) {
                    float[] adjusted = this.cellVoltages;
                    if (adjusted[i2] > this.maxVoltage) {
                        this.maxVoltage = adjusted[i2];
                    }
                    if (adjusted[i2] < this.minVoltage) {
                        this.minVoltage = adjusted[i2];
                    }
                    this.sumVoltage += adjusted[i2];
                }
            }
        }
        this.averageVoltage = this.sumVoltage / ((float) this.cellCount);
    }
}
