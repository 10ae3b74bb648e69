/*
 * Receives BLE scan results and adds each newly seen device to the activity's device list,
 * refreshing the list view after every addition.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.smart.smartbms.MainActivity;

public class DeviceScanCallback extends ScanCallback {
    public final MainActivity activity;

    public DeviceScanCallback(MainActivity activity2) {
        this.activity = activity2;
    }

    @Override
    public void onScanResult(int i, ScanResult scanResult) {
        super.onScanResult(i, scanResult);
        BluetoothDevice device = scanResult.getDevice();
        String macAddress = device.getAddress();
        DeviceInfo info;
        // Seen addresses are kept by appending them to the activity's deviceName string, so a
        // result is skipped when its address already occurs in that string.
        if (!this.activity.deviceName.contains(macAddress)) {
            activity.deviceName = activity.deviceName + macAddress;
            info = new DeviceInfo();
            info.name = device.getName();
            info.address = macAddress;
            // The percentage is RSSI plus 139, shown as at most 100: RSSI -60 gives "79%", while
            // -20 gives 119 and shows "100%".
            int signal = scanResult.getRssi() + 139;
            info.signal = signal > 100 ? "signal strength：100%": "signal strength：" + signal + "%";
            activity.deviceListAdapter.devices.add(info);
            activity.deviceListAdapter.notifyDataSetChanged();
        }
    }
}
