/*
 * Loops while callback.running is set, waking every 50 ms to turn the bytes gathered by
 * BleGattCallback into what=3 messages for its Handler. It also sends what=6 after 20 quiet ticks.
 */
package app.ble;

import android.os.Message;
import android.os.SystemClock;

public class PollingTask implements Runnable {
    public final BleGattCallback callback;

    @Override
    public void run() {
        while (callback.running) {
            if (callback.tickCount < 20) {
                // Once data has arrived and more than one tick has passed with no new
                // notification, the byte count is reported and the buffer position is reset for
                // the next packet.
                if ((callback.hasData)&&(callback.tickCount>1)) {
                    Message msg2 = Message.obtain();
                    msg2.what = 3;
                    msg2.obj = callback.rxOffset;
                    callback.handler.sendMessage(msg2);
                    callback.hasData = false;
                    callback.rxOffset = 0;
                }
                callback.tickCount++;
            } else {
                callback.tickCount = 0;
                callback.cycleCount++;
                callback.handler.sendEmptyMessage(6);
            }
            SystemClock.sleep(50);
        }
    }

    public PollingTask(BleGattCallback callback) {
        this.callback = callback;
    }
}
