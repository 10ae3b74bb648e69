/*
 * Feeds a RecyclerView with rows of battery id and voltage text taken from items, which starts
 * with 24 placeholder rows. onCreateViewHolder inflates a row view once, and onBindViewHolder
 * refills it from the entry at each position.
 */
package app.ble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.smart.smartbmsEN.R;

import java.util.ArrayList;

public class BatteryListAdapter extends RecyclerView.Adapter {
    public LayoutInflater inflater;
    public ArrayList<BatteryItem> items;

    public BatteryListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        // The counter is raised before each add, so ids run from "1" to "24", not from zero.
        int i = 0;
        while (i < 24) {
            i++;
            this.items.add(new BatteryItem(String.valueOf(i), "0V", "a"));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // The cast holds because onCreateViewHolder only ever makes BatteryViewHolder instances.
        BatteryViewHolder batteryViewHolder = (BatteryViewHolder) holder;
        batteryViewHolder.idView.setText(this.items.get(i).batteryId);
        batteryViewHolder.voltageView.setText(this.items.get(i).voltage);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new BatteryViewHolder(this.inflater.inflate(R.layout.battery_item, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Looks up the two text views once per row view, so binding never has to search the layout
     * again.
     */
    public class BatteryViewHolder extends RecyclerView.ViewHolder {
        public TextView idView;
        public TextView voltageView;

        public BatteryViewHolder(View view) {
            super(view);
            this.idView = (TextView) view.findViewById(R.id.batteryid);
            this.voltageView = (TextView) view.findViewById(R.id.batteryVoltage);
        }
    }
}
