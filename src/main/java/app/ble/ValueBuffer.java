/*
 * Holds ten int slots, each set to 1000 on construction.
 */
package app.ble;

public class ValueBuffer {
    public int[] values = new int[10];

    public ValueBuffer() {
        for (int i = 0; i < 10; i++) {
            this.values[i] = 1000;
        }
    }
}
