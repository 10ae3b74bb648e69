package com.smart.smartbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.smart.smartbmsEN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.BatteryMonitor;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    MainActivity activity;
    BatteryMonitor monitor = new BatteryMonitor("BMS-A", "00:11:22:33:44:55", -60);

    @Before
    public void launch() {
        monitor.putInRange();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopPolling() {
        if (activity.gattCallback != null) {
            activity.gattCallback.running = false;
        }
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out: " + activity.deviceListAdapter.devices.size() + " " + (activity.gattCallback == null ? "-" : activity.gattCallback.connectionState + " " + activity.gattCallback.cycleCount) + " " + activity.systemTime + " " + monitor.lastCommand);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void searchAndTap(int position) {
        activity.searchButton.performClick();
        ListView list = activity.deviceListView;
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void searchTapAndFirstPollShowTotalVoltage() {
        searchAndTap(0);
        waitFor(() -> text(R.id.Totalvoltage).equals("13.200V"));
    }
}
