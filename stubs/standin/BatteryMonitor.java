/*
 * Simulates the device end of the app's BLE link. putInRange has to run before the app scans.
 * connected then replaces the app's GATT callback with a wrapper that passes every characteristic
 * write to received. received updates the public fields, or queues a frame or status through
 * answer, which delivers it to the app as a notification on the main looper.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import app.ble.Crc16Table;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Stand-in for the battery monitor, the BLE device the app talks to; not the device itself. On
 * Robolectric's Bluetooth shadows it shows up in a scan, completes the connection when the app
 * connects (service ffe0 with notify ffe1 and write ffe2) and answers each command the app writes
 * from its own state below, encoding every frame and status the way the protocol lays them out.
 * Answers are posted to the main looper.
 */
public class BatteryMonitor {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name;
    public final String address;
    public final int rssi;
    public UUID serviceUuid = SERVICE;
    /** The status it answers the app's MTU request with; another than success refuses it. */
    public int mtuStatus = BluetoothGatt.GATT_SUCCESS;

    public byte switchState;
    public byte alarmFlags;
    public float totalVoltage = 13.2f;
    public float outCurrent = 1.5f;
    public float inCurrent;
    public float temperature1 = 25.0f;
    public float temperature2 = 26.5f;
    public float outAh = 2.5f;
    public float inAh = 1.25f;
    public int runningSeconds = 90061;
    public short cycleCount = 3;
    public short meterPercent = 80;
    public byte cellCount = 4;
    public float[] cellVoltages = {3.30f, 3.32f, 3.28f, 3.31f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public int balanceBits;
    public float equalVoltage = 3.3f;
    /** The settings record in the layout of the type 3 frame (bytes 2..5 hold the password). */
    public ByteBuffer settings = defaultSettings(12345678);
    /** The last whole command the app wrote. */
    public byte[] lastCommand;

    public BluetoothGatt gatt;
    public BluetoothGattCallback app;
    public BluetoothGattCharacteristic notify;
    public ByteArrayOutputStream partialFrame;
    public final Handler main = new Handler(Looper.getMainLooper());

    public BatteryMonitor(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    public static ByteBuffer defaultSettings(int password) {
        ByteBuffer record = ByteBuffer.allocate(106);
        record.put((byte) 3).put((byte) 90).putInt(password).put((byte) 15).put((byte) 12);
        record.putShort((short) 100).putShort((short) 200);
        record.put((byte) 3).put((byte) 5).put((byte) 4).put((byte) 1).putShort((short) 0).putShort((short) 0);
        float[] values = {100.0f, 3.45f, 0, 1.1f, 1.2f, 10.0f, 14.6f, 2.8f, 3.65f, 70.0f, 75.0f, 0.5f, 0.1f, 0.2f, 0.3f,
                0.4f, 0.05f, 13.8f, 3.4f, 11.0f, 3.0f};
        for (float value : values) {
            record.putFloat(value);
        }
        return record;
    }

    public int password() {
        return settings.getInt(2);
    }

    /** Switches Bluetooth on and puts this device in range of the app's next scan. */
    public void putInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        advertise();
    }

    /** One more advertisement, delivered at the app's next scan. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), null, rssi, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    public UUID characteristic(int n) {
        return new UUID(serviceUuid.getMostSignificantBits() + ((long) n << 32), serviceUuid.getLeastSignificantBits());
    }

    public void connected(BluetoothGatt connection) {
        gatt = connection;
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(characteristic(1), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(characteristic(2),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(connection);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                // a device answers later, not inside the app's requestMtu call
                main.post(() -> app.onMtuChanged(g, mtu, mtuStatus));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        main.post(() -> shadow.notifyConnection(address));
    }

    /** The protocol's checksum: start 16, one table step per byte, kept to 16 bits, doubled. */
    public static int crc16(int count, byte[] data) {
        int[] table = new Crc16Table().crcTable;
        int res = 16;
        for (int i = 0; i < count; i++) {
            res = (table[((res >> 7) ^ data[i]) & 255] ^ (res << 8)) & 0xffff;
        }
        return res * 2;
    }

    public static boolean crcMatches(byte[] data, int count) {
        return (crc16(count, data) & 0xffff) == ((data[count] & 0xff) | (data[count + 1] & 0xff) << 8);
    }

    public void received(byte[] data) {
        if (partialFrame != null || (data[0] == 0x6A && data.length < 106)) {
            // the settings frame comes in 20-byte writes
            if (partialFrame == null) {
                partialFrame = new ByteArrayOutputStream();
            }
            partialFrame.write(data, 0, data.length);
            if (partialFrame.size() < 106) {
                return;
            }
            data = partialFrame.toByteArray();
            partialFrame = null;
        }
        lastCommand = data;
        ByteBuffer command = ByteBuffer.wrap(data);
        if ((data[0] & 0xff) == 0xCC) {
            settings = defaultSettings(command.getInt(2));
            answer(status(12345678));
            return;
        }
        if (command.getInt(2) != password()) {
            answer(status(555555555));
            return;
        }
        switch (data[0] & 0xff) {
            case 0xC5:
                answer(monitorFrame());
                break;
            case 0x5B:
                answer(cellFrame());
                break;
            case 0x56:
                answer(settingsFrame());
                break;
            case 0x85:
                switchState |= 1;
                break;
            case 0x86:
                switchState &= ~1;
                break;
            case 0xD8:
                switchState |= 2;
                break;
            case 0xD9:
                switchState &= ~2;
                break;
            case 0xCB:
                inAh = 0;
                break;
            case 0xCA:
                outAh = 0;
                break;
            case 0x2D:
                if (crcMatches(data, 10)) {
                    settings.putInt(2, command.getInt(6));
                    answer(status(898989898));
                }
                break;
            case 0x6A:
                if (crcMatches(data, 104)) {
                    settings = ByteBuffer.wrap(data);
                    answer(status(358560771));
                }
                break;
            default:
                break;
        }
    }

    public byte[] status(int code) {
        return ByteBuffer.allocate(4).putInt(code).array();
    }

    public byte[] monitorFrame() {
        ByteBuffer frame = ByteBuffer.allocate(40);
        frame.put((byte) 1).put((byte) 0).put(switchState).put(alarmFlags);
        frame.putFloat(totalVoltage).putFloat(outCurrent).putFloat(inCurrent).putFloat(temperature1)
                .putFloat(temperature2).putFloat(outAh).putFloat(inAh);
        frame.putInt(runningSeconds).putShort(cycleCount).putShort(meterPercent);
        return frame.array();
    }

    public byte[] cellFrame() {
        ByteBuffer frame = ByteBuffer.allocate(120);
        frame.put(0, (byte) 2).put(2, cellCount).putInt(8, balanceBits).putFloat(20, equalVoltage);
        frame.position(24);
        for (float voltage : cellVoltages) {
            frame.putFloat(voltage);
        }
        return frame.array();
    }

    public byte[] settingsFrame() {
        byte[] frame = settings.array().clone();
        frame[0] = 3;
        int crc = crc16(104, frame) & 0xffff;
        ByteBuffer.wrap(frame).putShort(104, (short) ((crc << 3) | (crc >>> 13)));
        return frame;
    }

    public void answer(byte[] frame) {
        main.post(() -> {
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify, frame);
        });
    }
}
