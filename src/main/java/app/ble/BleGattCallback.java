/*
 * Drives a BLE link to a device that exposes either the ffe0 or the fff0 service. On connect it
 * requests an MTU, starts discovery once the MTU reply arrives, picks the matching write and
 * notify characteristics, enables notifications and reports progress to the Handler as what=5
 * messages. Notification bytes are appended to MainActivity.receiveBuffer at rxOffset, while
 * tickCount and hasData let the polling loop tell when a packet has gone quiet. sendData writes
 * only after discovery sets connectionState to 123456789, and sendNextChunk sends pendingData in
 * 20-byte pieces, each started by the previous write's success callback.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.smart.smartbms.MainActivity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BleGattCallback extends BluetoothGattCallback {
    public BluetoothGatt gatt;
    /**
     * It is set to 123 on connect, 234 on disconnect, 567 when no known service is found and
     * 123456789 once the characteristics are ready. sendData writes only in the last state.
     */
    public int connectionState;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * pendingLength counts the bytes of pendingData not yet written, and zero means no chunked
     * transfer is running.
     */
    public int pendingLength;
    public byte[] pendingData;
    public UUID primaryServiceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public UUID altServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public UUID serviceUuid;
    public UUID writeCharUuid;
    public UUID notifyCharUuid;
    public UUID discoveredUuid;
    public BluetoothGattService service;
    /**
     * Each notification resets tickCount and the polling loop advances it every 50 ms, so it
     * counts quiet ticks since the last data.
     */
    public int tickCount;
    public int cycleCount;
    public boolean running;
    public boolean hasData = false;
    /**
     * rxOffset is the next write position in MainActivity.receiveBuffer, and the polling loop
     * resets it to zero after reporting a packet.
     */
    public int rxOffset = 0;
    public Handler handler;

    public BleGattCallback(Handler h) {
        this.handler = h;
    }

    public void sendData(byte[] data) {
        // The whole array is written as one value. Clearing pendingLength keeps sendNextChunk from
        // sending leftover chunks when this write completes.
        if (connectionState == 123456789) {
            Log.e("接收到数据", String.valueOf(data));
            pendingLength = 0;
            writeCharacteristic.setValue(data);
            gatt.writeCharacteristic(writeCharacteristic);
        }

    }

    public void sendNextChunk() {
        int dataLength = 0;
        if (pendingLength > 0) {
            // For 45 pending bytes, sentLength is 0 and a 20-byte chunk leaves 25. Next,
            // sentLength 20 sends 20 more and leaves 5. Then at sentLength 40, 40+20 is not below
            // 45, so the last 5 bytes go and pendingLength becomes 0.
            int sentLength = pendingData.length - pendingLength;
            byte[] nextChunk;
            if (sentLength + 20 < pendingData.length) {
                nextChunk = Arrays.copyOfRange(pendingData, sentLength, sentLength + 20);
                dataLength = pendingLength - 20;
            } else {
                nextChunk = Arrays.copyOfRange(pendingData, sentLength, pendingData.length);
                dataLength = 0;
            }
            pendingLength = dataLength;
            writeCharacteristic.setValue(nextChunk);
            gatt.writeCharacteristic(writeCharacteristic);
        }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] data = characteristic.getValue();
        // Clearing tickCount marks fresh activity, so the poller waits for more quiet ticks before
        // treating the packet as complete.
        tickCount = 0;
        hasData = true;
        for (int rxindex = 0; rxindex < data.length; rxindex++) {
            // Bytes beyond the end of receiveBuffer are dropped, so an oversized packet is cut at
            // the buffer length.
            if (rxOffset < 0 || rxOffset >= MainActivity.receiveBuffer.length) {
                break;
            }
            MainActivity.receiveBuffer[rxOffset++] = data[rxindex];
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            characteristic.getValue();
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Because each acknowledged write starts the next chunk, only one write is in flight
            // at a time.
            sendNextChunk();

        } else if (status == BluetoothGatt.GATT_FAILURE) {
            Log.e("onCharacteristicWrite中", "connection succeeded");
        } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
            Log.e("onCharacteristicWrite中", "Permission denied");
        }

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Message msg1;
        // A link that drops or times out reports its disconnect with an error status.
        if (status == BluetoothGatt.GATT_SUCCESS || BluetoothProfile.STATE_DISCONNECTED == newState) {
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                // Discovery is deferred to onMtuChanged, so services are looked up only after the
                // MTU request is answered.
                gatt.requestMtu(256); //设置mtu大小
                msg1 = Message.obtain();
                msg1.what = 5;
                msg1.obj = "bluetooth is connecting......";
                this.handler.sendMessage(msg1);
                // The value 123 only marks the link as up; sendData still refuses to write until
                // discovery finishes.
                connectionState = 123;

            } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
                msg1 = Message.obtain();
                msg1.what = 5;
                msg1.obj = "bluetooth disconnected......";
                this.handler.sendMessage(msg1);
                connectionState = 234;
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

    };

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        // Discovery starts even when the device refuses the MTU: writes of at most 20 bytes fit the
        // default one.
        gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            Iterator<BluetoothGattService> it = services.iterator();
            // Every service is checked, so if both known services are present, the one later in
            // the list sets the UUIDs.
            while (it.hasNext()) {
                BluetoothGattService temp = it.next();
                discoveredUuid = temp.getUuid();
                if (discoveredUuid.equals(primaryServiceUuid)) {
                    serviceUuid = primaryServiceUuid;
                    writeCharUuid = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
                    notifyCharUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
                } else if (discoveredUuid.equals(altServiceUuid)) {
                    serviceUuid = altServiceUuid;
                    writeCharUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
                    notifyCharUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
                }
            }
            service = gatt.getService(serviceUuid);
            // service is null when no matching service was found, and then the state becomes 567
            // and an "Authorization failed" message is sent.
            if (service == null) {
                connectionState = 567;
                Message msg2 = Message.obtain();
                msg2.what = 5;
                msg2.obj = "Authorization failed";
                this.handler.sendMessage(msg2);
                return;
            }
            writeCharacteristic = service.getCharacteristic(writeCharUuid);
            notifyCharacteristic = service.getCharacteristic(notifyCharUuid);
            // A missing characteristic returns with no message and leaves connectionState short of
            // the ready value, so sendData does nothing.
            if (notifyCharacteristic == null) {
                return; // 发现特征值为空
            }
            if (writeCharacteristic == null) {
                return; // 发现特征值为空
            }
            // setCharacteristicNotification only enables delivery on the phone side; the
            // descriptor write below asks the device to start sending notifications.
            if (gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                List<BluetoothGattDescriptor> descriptors = notifyCharacteristic.getDescriptors();
                if (descriptors != null && descriptors.size() > 0) {
                    for (BluetoothGattDescriptor descriptor : descriptors) {//给打开通知权限的特征值设置监听
                        // Only the client configuration descriptor turns notifications on.
                        if (!descriptor.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")))
                            continue;
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);//向蓝牙设备写入Descriptor数据
                    }
                }
            }
            Message msg1 = Message.obtain();
            msg1.what = 5;
            // gatt is stored before the state turns ready, so a send after the success message has
            // its connection.
            this.gatt = gatt;
            connectionState = 123456789;
            msg1.obj = "connection succeeded.....";
            this.handler.sendMessage(msg1);
        }
    }
}
