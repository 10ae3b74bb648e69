/*
 * Checks single pieces of the Bluetooth layer and the chart, each built directly with its public
 * fields set by hand: BatteryVoltages statistics, ProtocolParser.crc16, BleGattCallback's chunked
 * sending and bounded receive, PollingTask's end-of-frame message, and drawView's measuring and
 * drawing. Each test calls one method, then checks the resulting fields or the calls captured by
 * an overridden GATT callback, Handler or Canvas. MainActivity.receiveBuffer is static, so what
 * one test writes there stays visible to the other tests.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.smart.smartbms.MainActivity;
import com.smart.smartbms.drawView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void cellStatisticsAndTheCell13Adjustment() {
        // Max, min, sum and average come from the first cellCount cells: 3.2 + 3.4 + 3.3 = 9.9,
        // and 9.9 / 3 = 3.3.
        BatteryVoltages cells = new BatteryVoltages();
        cells.cellCount = 3;
        cells.cellVoltages[0] = 3.2f;
        cells.cellVoltages[1] = 3.4f;
        cells.cellVoltages[2] = 3.3f;
        cells.computeStatistics();
        assertEquals(3.4f, cells.maxVoltage, 0.0f);
        assertEquals(3.2f, cells.minVoltage, 0.0f);
        assertEquals(9.9f, cells.sumVoltage, 1e-5f);
        assertEquals(3.3f, cells.averageVoltage, 1e-5f);

        cells.cellCount = 13;
        // All thirteen cells read 3.31 except the last at 3.30, so the last cell is the minimum
        // unless computeStatistics changes it.
        Arrays.fill(cells.cellVoltages, 0, 13, 3.31f);
        cells.cellVoltages[12] = 3.30f;
        cells.flags = 1;
        cells.computeStatistics();
        // a balancing cell is left as it is
        assertEquals(3.30f, cells.minVoltage, 0.0f);
        // With flags 0 the thirteenth cell goes from 3.30 to 3.303 in cellVoltages itself. That is
        // still below 3.31, so it stays the minimum and the maximum is unchanged.
        cells.flags = 0;
        cells.computeStatistics();
        assertEquals(3.303f, cells.cellVoltages[12], 1e-6f);
        assertEquals(3.303f, cells.minVoltage, 1e-6f);
        assertEquals(3.31f, cells.maxVoltage, 0.0f);
    }

    @Test
    public void crc16OfTwoBytesWorkedByHand() {
        // start 16; byte 1: index (16 >> 7 ^ 1) & 255 = 1, table[1] 50585 ^ (16 << 8) 4096 = 54681;
        // byte 2: index (54681 >> 7 = 427) ^ 2 = 425, & 255 = 169, table[169] 51363
        // ^ (54681 << 8 & 65535) 39168 = 20899; doubled 41798
        assertEquals(41798, new ProtocolParser(null, 0).crc16(2, new byte[] {1, 2, 99}));
    }

    @Test
    public void settingsFrameGoesOutIn20ByteWritesAndReceiveStopsAtTheBuffersEnd() {
        BleGattCallback callback = new BleGattCallback(null);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        List<Integer> sizes = new ArrayList<>();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Each write completes through this shadow callback, which records the chunk and then
        // passes it on to BleGattCallback.onCharacteristicWrite. sendNextChunk is called only
        // once, so every later chunk is sent from there.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sizes.add(c.getValue().length);
                sent.write(c.getValue(), 0, c.getValue().length);
                callback.onCharacteristicWrite(g, c, status);
            }
        });
        callback.gatt = gatt;
        callback.writeCharacteristic = write;
        // 106 bytes split as 5 × 20 + 6, which gives five full writes and a 6-byte tail. Setting
        // frame[i] = i makes a reordered or lost byte show up in the joined bytes.
        byte[] frame = new byte[106];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        callback.pendingData = frame;
        callback.pendingLength = frame.length;
        callback.sendNextChunk();
        assertEquals(List.of(20, 20, 20, 20, 20, 6), sizes);
        assertArrayEquals(frame, sent.toByteArray());

        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        notify.setValue(new byte[] {7, 7, 7, 7, 7, 7, 7, 7, 7, 7});
        // Only 4 of the 10 notified bytes fit before the end of the buffer. rxOffset stops at the
        // buffer length, not at length + 6, and the last slot still gets a 7.
        callback.rxOffset = MainActivity.receiveBuffer.length - 4;
        callback.onCharacteristicChanged(gatt, notify);
        assertEquals(MainActivity.receiveBuffer.length, callback.rxOffset);
        assertEquals(7, MainActivity.receiveBuffer[MainActivity.receiveBuffer.length - 1]);
    }

    @Test
    public void frameEndsAfterTwoQuietTicks() {
        BleGattCallback callback = new BleGattCallback(null);
        List<Integer> sent = new ArrayList<>();
        callback.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                sent.add(msg.what);
                sent.add((Integer) msg.obj);
                sent.add(callback.tickCount);
                callback.running = false;
                return true;
            }
        };
        callback.running = true;
        callback.hasData = true;
        // A 40-byte frame is waiting to be handed over. The expected message has what 3 and length
        // 40 after tickCount reaches 2, and rxOffset goes back to 0 for the next frame.
        callback.rxOffset = 40;
        new PollingTask(callback).run();
        assertEquals(List.of(3, 40, 2), sent);
        assertEquals(0, callback.rxOffset);
    }

    @Test
    public void chartMeasuresItsPlotAndDrawsTheSamples() {
        drawView chart = new drawView(RuntimeEnvironment.getApplication(), null);
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        // An exact 1000 × 500 measure gives a 700 × 300 plot with its origin at (150, 400). The
        // expected x and y values below build on these numbers.
        assertEquals(300, chart.chartHeight);
        assertEquals(700, chart.graphWidth);
        assertEquals(150.0f, chart.originX, 0.0f);
        assertEquals(400.0f, chart.originY, 0.0f);
        chart.lineColor = 0xff0000ff;
        // With unitHeight 10, the sample 2.0 is drawn 2 × 10 = 20 px above the zero samples at y
        // 398, which puts it at 378.
        chart.unitHeight = 10.0f;
        chart.history[5] = 2.0f;
        List<float[]> lines = new ArrayList<>();
        chart.draw(new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                if (paint.getColor() == 0xff0000ff) {
                    lines.add(new float[] {startX, startY, stopX, stopY});
                }
            }
        });
        // drawing starts after historyIndex 0, so the fourth and fifth segments meet at sample 5, 20 px up
        float step = 700 / 59.3f;
        // Each x is 153 plus whole steps of 700 / 59.3 px, one step per sample. The peak sits at
        // 153 + 4 × step, with zero samples on either side.
        assertEquals(2, lines.size());
        assertArrayEquals(new float[] {153 + 3 * step, 398, 153 + 4 * step, 378}, lines.get(0), 1e-3f);
        assertArrayEquals(new float[] {153 + 4 * step, 378, 153 + 5 * step, 398}, lines.get(1), 1e-3f);
    }
}
