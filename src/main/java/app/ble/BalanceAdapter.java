/*
 * Fills a RecyclerView with 24 text rows, each first labelled with its one-based number followed
 * by "OFF". Each holder inflates the balanceditem layout and finds its balancedid TextView once,
 * and binding only copies the list entry into that view.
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

public class BalanceAdapter extends RecyclerView.Adapter {

    public ArrayList<String> items;
    public LayoutInflater inflater;

    public BalanceAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();

        // The labels run from "1OFF" to "24OFF", and getItemCount follows the list size, so there
        // are 24 rows unless the public list is changed.
        for (int i = 0; i < 24; i++) {
            items.add((i + 1) + "OFF");

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BalanceViewHolder(inflater.inflate(R.layout.balanceditem, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder only ever creates BalanceViewHolder
        // instances.
        BalanceViewHolder balanceHolder = (BalanceViewHolder) holder;
        balanceHolder.label.setText(items.get(position));
    }

    public class BalanceViewHolder extends RecyclerView.ViewHolder {

        public TextView label;

        public BalanceViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.balancedid);
        }
    }
}
