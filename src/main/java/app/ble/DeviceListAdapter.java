/*
 * Backs a list view with scanned devices: DeviceScanCallback adds DeviceInfo entries to devices
 * and calls notifyDataSetChanged, and getView turns each entry into a row.
 */
package app.ble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.smart.smartbmsEN.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    public Context context;
    public ArrayList<DeviceInfo> devices;

    public DeviceListAdapter(Context context2) {
        this.context = context2;
        this.devices = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new blueitem row without a parent, then fills its name, address and
        // signal text views from the entry at position.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.blueitem, (ViewGroup) null);
        TextView textView1 = (TextView) inflate.findViewById(R.id.itemName1);
        TextView textView2 = (TextView) inflate.findViewById(R.id.itemMac1);
        TextView textView3 = (TextView) inflate.findViewById(R.id.signal1);
        DeviceInfo deviceInfo = this.devices.get(position);
        textView1.setText(deviceInfo.name);
        textView2.setText(deviceInfo.address);
        textView3.setText(deviceInfo.signal);
        return inflate;
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are only positions, so an id moves to a different device when entries are
        // inserted before it.
        return (long) position;
    }
}
