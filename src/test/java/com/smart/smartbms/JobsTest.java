/*
 * Drives MainActivity from launch against a BatteryMonitor that each test puts in range before the
 * activity is built. Tests tap views, type into fields and then wait for status text, toasts or
 * the monitor's own fields to change. The monitor's lastCommand, switchState, settings and
 * password show what the app actually sent. waitFor alternates 10 ms of main-looper time with 10
 * ms of real sleep until its condition holds, and fails after 20 s. After each test the polling is
 * stopped by clearing gattCallback.running.
 */
package com.smart.smartbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.smart.smartbmsEN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.BatteryMonitor;

/** Each job of MainActivity, run from the start with the battery-monitor stand-in in range. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The order of these ids must match the expected arrays in the read test, because SETTINGS[i]
     * is checked against expected[i].
     */
    static final int[] SETTINGS = {R.id.Cell_voltage_discharge, R.id.Cell_voltage_overcharge, R.id.Current_IN_Zero,
            R.id.Current_OUT_Zero, R.id.Battery_Count, R.id.Battery_Capacity, R.id.battery_Type,
            R.id.Overcharge_Cell_voltage, R.id.Discharge_Release_Voltage, R.id.Discharge_Cell_Voltage,
            R.id.All_voltage_discharge, R.id.All_voltage_overcharge, R.id.MOS_Temperature_Protect,
            R.id.Circuit_Temperature_Protect, R.id.Offset_Voltage_IN, R.id.Offset_Voltage_OUT, R.id.Limit_current_Out,
            R.id.Limit_current_In, R.id.Limit_Release_voltage, R.id.Balanced_opening_voltage,
            R.id.Reference_OUT_Voltage, R.id.Reference_IN_Voltage, R.id.Temperature_Adjustment,
            R.id.Battery1_Adjustment, R.id.Battery2_Adjustment, R.id.Battery3_Adjustment, R.id.Battery4_Adjustment,
            R.id.Balanced_Open_Voltage};

    MainActivity activity;
    /**
     * A new test instance gets a new monitor, so changes made by one test do not carry over. The
     * third value is reflected in the listed signal strength: -60 shows as 79%.
     */
    BatteryMonitor monitor = new BatteryMonitor("BMS-A", "00:11:22:33:44:55", -60);

    @Before
    public void launch() {
        // The monitor must be in range before the activity starts, so the first search can find
        // it.
        monitor.putInRange();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopPolling() {
        // gattCallback is null when no device was ever chosen. Clearing running lets the polling
        // loop stop instead of outliving the test.
        if (activity.gattCallback != null) {
            activity.gattCallback.running = false;
        }
    }

    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling runs posted main-thread work, and the real sleep lets time pass for work the
            // looper clock does not drive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure rather than ending the wait quietly.
                throw new AssertionError(e);
            }
        }
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A finger's tap: the view is pressed while it handles the click. */
    void tap(View view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    void tapFirstDevice() {
        // The search button lists the devices in range, and performItemClick(0) picks the first
        // row as a user would.
        tap(activity.searchButton);
        shadowOf(activity.deviceListView).performItemClick(0);
    }

    void connect() {
        tapFirstDevice();
        waitFor(() -> text(R.id.SystemTime).equals("connection succeeded....."));
    }

    void openTab(int position) {
        // Taps the tab's own view, so tab selection goes through the same click path as a user's
        // touch.
        tap(activity.tabLayout.getTabAt(position).view);
    }

    @Test
    public void searchListsEachDeviceOnceWithItsSignal() {
        BatteryMonitor second = new BatteryMonitor("BMS-B", "66:77:88:99:AA:BB", -20);
        second.putInRange();
        // The first device advertises again, yet the list still has two rows: each address appears
        // once.
        monitor.advertise();
        tap(activity.searchButton);
        assertEquals(2, activity.deviceListView.getCount());
        // The list order is not fixed, so the row for BMS-A is found by name.
        int a = activity.deviceListAdapter.devices.get(0).name.equals("BMS-A") ? 0 : 1;
        View row = activity.deviceListAdapter.getView(a, null, activity.deviceListView);
        assertEquals("BMS-A", text(row, R.id.itemName1));
        assertEquals("00:11:22:33:44:55", text(row, R.id.itemMac1));
        // The label uses a full-width colon, which the expected strings must match exactly.
        assertEquals("signal strength：79%", text(row, R.id.signal1));
        row = activity.deviceListAdapter.getView(1 - a, null, activity.deviceListView);
        assertEquals("BMS-B", text(row, R.id.itemName1));
        assertEquals("signal strength：100%", text(row, R.id.signal1));
    }

    @Test
    public void tappingADeviceConnects() {
        connect();
        assertFalse(activity.searchDialog.isShowing());
        // the link times out
        monitor.app.onConnectionStateChange(monitor.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        waitFor(() -> text(R.id.SystemTime).equals("bluetooth disconnected......"));
        // lastCommand is cleared so that, after the disconnect, only a command sent by the tap
        // could set it again.
        monitor.lastCommand = null;
        tap(activity.findViewById(R.id.Out_cycle));
        assertNull(monitor.lastCommand);
    }

    @Test
    public void deviceRefusingTheMtuStillConnects() {
        // Even with the MTU request refused, the connection still reaches the "connection
        // succeeded" text.
        monitor.mtuStatus = BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        connect();
    }

    @Test
    public void controlsBeforeAnyDeviceSendNothing() {
        // The dialog is cancelled without choosing a device, so the later taps have no link to
        // send on.
        activity.searchDialog.cancel();
        tap(activity.findViewById(R.id.switchOut));
        tap(activity.findViewById(R.id.Out_cycle));
        openTab(2);
        tap(activity.findViewById(R.id.ReadSeting));
        assertNull(monitor.lastCommand);
    }

    @Test
    public void deviceWithoutTheServiceFailsAuthorization() {
        // The monitor offers a different service, so after connecting the app cannot find the one
        // it needs.
        monitor.serviceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        tapFirstDevice();
        waitFor(() -> text(R.id.SystemTime).equals("Authorization failed"));
    }

    @Test
    public void monitorTabShowsTheDevicesValuesAndChart() {
        connect();
        // The default readings give a power of 13.2 V × 1.5 A = 19.8 W.
        waitFor(() -> text(R.id.Totalvoltage).equals("13.200V"));
        assertEquals("1.500A", text(R.id.Total_Current));
        assertEquals("19.800W", text(R.id.Total_Power));
        assertEquals("T1：25.0℃", text(R.id.t1));
        assertEquals("T2：26.5℃", text(R.id.t2));
        assertEquals("IN：1.250AH", text(R.id.t3));
        assertEquals("OUT：2.500AH", text(R.id.t4));
        assertEquals("Cycle:3次", text(R.id.Out_cycle));
        assertEquals("Meter:80%", text(R.id.Electricity));
        assertEquals("Running：1days 1hour 1minute", text(R.id.SystemTime));
        drawView chart = activity.findViewById(R.id.drainfo);
        // At 1.5 A out, the chart plots the outgoing current with marks 2, 4, 6, 8.
        assertEquals("Current_OUT 1.5A", chart.label);
        assertEquals(-1412586, chart.lineColor);
        assertArrayEquals(new int[] {2, 4, 6, 8}, chart.scaleMarks);

        // An incoming current of 30 A switches the chart to Current_IN with a different colour and
        // marks 10 to 40.
        monitor.inCurrent = 30.0f;
        waitFor(() -> chart.label.equals("Current_IN 30.0A"));
        assertEquals(-16524603, chart.lineColor);
        assertArrayEquals(new int[] {10, 20, 30, 40}, chart.scaleMarks);
        monitor.inCurrent = 0.5f;
        // Alarm flag value 0x04 is expected to turn the status text into the charge current
        // warning.
        monitor.alarmFlags = 0x04;
        waitFor(() -> chart.label.equals("Current_OUT 1.5A"));
        // the 30 A sample is still among the last 60
        assertArrayEquals(new int[] {10, 20, 30, 40}, chart.scaleMarks);
        assertEquals("Charge current warning", text(R.id.SystemTime));
    }

    @Test
    public void monitorControlsReachTheDevice() {
        connect();
        waitFor(() -> text(R.id.Totalvoltage).equals("13.200V"));
        Switch out = activity.findViewById(R.id.switchOut);
        // Each tap sends one switch change. The values 1, then 3, then 2 fit the out switch as bit
        // 0 and the in switch as bit 1: out on, in on, out off.
        tap(out);
        waitFor(() -> monitor.switchState == 1);
        tap(activity.findViewById(R.id.switchIn));
        waitFor(() -> monitor.switchState == 3);
        tap(out);
        waitFor(() -> monitor.switchState == 2);
        // Tapping the IN or OUT Ah field resets that counter on the device. The new zero shows up
        // once the next reading arrives.
        tap(activity.findViewById(R.id.t3));
        waitFor(() -> text(R.id.t3).equals("IN：0.000AH"));
        tap(activity.findViewById(R.id.t4));
        waitFor(() -> text(R.id.t4).equals("OUT：0.000AH"));
        tap(activity.findViewById(R.id.Out_cycle));
        // Tapping the cycle field sends a command whose first byte is 0xAA.
        assertEquals((byte) 0xAA, monitor.lastCommand[0]);
    }

    @Test
    public void voltageTabShowsCellsAndBalance() {
        monitor.cellCount = 8;
        monitor.cellVoltages[4] = 3.30f;
        monitor.cellVoltages[5] = 3.29f;
        monitor.cellVoltages[6] = 3.30f;
        monitor.cellVoltages[7] = 3.30f;
        // The set bits 1, 4 and 7 mark cells 2, 5 and 8, counting from 1, as balancing.
        monitor.balanceBits = 0b10010010;
        connect();
        openTab(1);
        // Among the eight cells the extremes are 3.320 and 3.280, so the difference is 0.040. The
        // total of 26.4 V divided by 8 gives the 3.300 average.
        waitFor(() -> text(R.id.MaxV).equals("Maximum：3.320v"));
        assertEquals("Minimum：3.280v", text(R.id.MiniV));
        assertEquals("Differential：0.040v", text(R.id.Differential));
        assertEquals("Average：3.300v", text(R.id.averageV));
        assertEquals("Total：26.400V", text(R.id.OutAH));
        assertEquals("Equal：3.300V", text(R.id.InAH));
        RecyclerView cells = activity.findViewById(R.id.batterylist);
        int[] backgrounds = {R.drawable.e, R.drawable.f, R.drawable.n, R.drawable.e, R.drawable.e, R.drawable.e,
                R.drawable.e, R.drawable.e};
        for (int i = 0; i < 8; i++) {
            View cell = cells.getChildAt(i);
            // Each cell's text is the activity's decimalFormat output followed by "v".
            assertEquals(activity.decimalFormat.format(monitor.cellVoltages[i]) + "v", text(cell, R.id.batteryVoltage));
            assertEquals(backgrounds[i], shadowOf(cell.findViewById(R.id.batteryid).getBackground()).getCreatedFromResId());
        }
        ViewGroup balance = activity.findViewById(R.id.balancedlist);
        String[] states = {"1OFF", "2ON", "3OFF", "4OFF", "5ON", "6OFF", "7OFF", "8ON"};
        for (int i = 0; i < 8; i++) {
            TextView label = (TextView) balance.getChildAt(i);
            assertEquals(states[i], label.getText().toString());
            int background = states[i].endsWith("ON") ? R.drawable.m : R.drawable.e;
            assertEquals(background, shadowOf(label.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void readFillsEverySettingFromTheDevice() {
        connect();
        openTab(2);
        tap(activity.findViewById(R.id.ReadSeting));
        // Battery_Count turning non-empty marks that the settings frame has been applied.
        waitFor(() -> !text(R.id.Battery_Count).isEmpty());
        String[] expected = {"2.8", "3.65", "3", "5", "4", "100.0", "1", "3.4", "11.0", "3.0", "10.0", "14.6", "70.0",
                "75.0", "12", "15", "200", "100", "13.8", "0.05", "1.1", "1.2", "0.5", "0.1", "0.2", "0.3", "0.4", "3.45"};
        for (int i = 0; i < SETTINGS.length; i++) {
            assertEquals(expected[i], text(SETTINGS[i]));
        }
    }

    @Test
    public void settingsFrameWithAWrongCheckValueFillsNothing() {
        // a device at the same address takes the first one's place
        monitor = new BatteryMonitor("BMS-A", monitor.address, -60) {
            @Override
            public byte[] settingsFrame() {
                byte[] frame = super.settingsFrame();
                // Flipping one bit of byte 105 makes the frame's check fail, so none of the values
                // may be applied.
                frame[105] ^= 1;
                return frame;
            }
        };
        monitor.putInRange();
        connect();
        openTab(2);
        // the handler clears bytes 104..107 once it has taken a type 3 frame
        MainActivity.receiveBuffer[106] = 1;
        tap(activity.findViewById(R.id.ReadSeting));
        waitFor(() -> MainActivity.receiveBuffer[106] == 0);
        for (int id : SETTINGS) {
            assertEquals("", text(id));
        }
    }

    @Test
    public void saveChecksTheFieldsAndWritesTheDevice() {
        connect();
        openTab(2);
        tap(activity.findViewById(R.id.ReadSeting));
        waitFor(() -> !text(R.id.Battery_Count).isEmpty());
        View settings = activity.settingView;
        // The empty-field check fails at once, before any range check or any write.
        type(settings, R.id.Battery_Count, "");
        tap(activity.findViewById(R.id.SaveSeting));
        assertEquals("All settings cannot be empty.", toast());
        type(settings, R.id.Battery_Count, "8");
        // A total overdischarge of 5 is below the 9 to 120 range. This toast appears only after
        // the main looper runs, hence the waitFor.
        type(settings, R.id.All_voltage_discharge, "5");
        tap(activity.findViewById(R.id.SaveSeting));
        waitFor(() -> "Total voltage overdischarge setting range 9 to 120".equals(toast()));
        type(settings, R.id.All_voltage_discharge, "40");
        // 40000 is rejected as not a valid setting, while 200 is accepted.
        type(settings, R.id.Limit_current_Out, "40000");
        tap(activity.findViewById(R.id.SaveSeting));
        assertEquals("Not a valid setting: 40000", toast());
        type(settings, R.id.Limit_current_Out, "200");
        tap(activity.findViewById(R.id.SaveSeting));
        waitFor(() -> "Configuration file modified successfully.".equals(toast()));
        // These are absolute byte offsets in the monitor's settings: the cell count 8 at 14 and
        // the total overdischarge 40.0 as a float at 40.
        assertEquals(8, monitor.settings.get(14));
        assertEquals(40.0f, monitor.settings.getFloat(40), 0.0f);
    }

    void savePassword(String now, String next, String again) {
        type(activity.passwordView, R.id.Nowpassword, now);
        type(activity.passwordView, R.id.newpassword, next);
        type(activity.passwordView, R.id.new2password, again);
        tap(activity.savePasswordButton);
    }

    int storedPassword() {
        // Reads the password saved in the "config" preferences, or 0 if none has been saved.
        return activity.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("LocalPassword", 0);
    }

    @Test
    public void passwordDialogChangesSetsAndResets() {
        connect();
        openTab(2);
        tap(activity.findViewById(R.id.SetPossWord));
        // A confirmation that differs from the new password fails without contacting the device,
        // and so does the 12-digit current password that follows.
        savePassword("12345678", "87654321", "87654320");
        assertEquals("operation failed", toast());
        savePassword("123456789012", "87654321", "87654321");
        assertEquals("operation failed", toast());
        // The accepted current password 12345678 changes the password on the device and in the
        // preferences to 87654321.
        savePassword("12345678", "87654321", "87654321");
        waitFor(() -> "Password reset complete.".equals(toast()));
        assertEquals(87654321, monitor.password());
        assertEquals(87654321, storedPassword());
        // A current password that does not match the device's only updates the local copy: the
        // preferences hold 11112222 while the device keeps 87654321.
        savePassword("11112222", "11112222", "11112222");
        assertEquals("Password updated successfully", toast());
        assertEquals(11112222, storedPassword());
        assertEquals(87654321, monitor.password());
        // The current password 39318325 is expected to trigger a factory reset, after which the
        // device holds 11112222.
        savePassword("39318325", "11112222", "11112222");
        waitFor(() -> "Factory reset was successful.".equals(toast()));
        assertEquals(11112222, monitor.password());
        savePassword("1", "2", "3");
        assertEquals("operation failed", toast());
    }

    @Test
    public void seventhRefusalAsksForThePassword() {
        // Putting 24682468 at offset 2 gives the device a password the app doesn't hold. After
        // connecting, the password dialog appears and no readings are shown.
        monitor.settings.putInt(2, 24682468);
        connect();
        waitFor(() -> activity.passwordDialog != null && activity.passwordDialog.isShowing());
        assertEquals("", text(R.id.Totalvoltage));
        // The 12-digit entry is tried first. Only after the 8-digit entry is the dialog checked
        // closed and the readings expected.
        type(activity.inputPasswordView, R.id.chpw, "246824682468");
        tap(activity.changePasswordButton);
        type(activity.inputPasswordView, R.id.chpw, "24682468");
        tap(activity.changePasswordButton);
        assertFalse(activity.passwordDialog.isShowing());
        waitFor(() -> text(R.id.Totalvoltage).equals("13.200V"));
    }

    @Test
    public void backKeyWithNoBackStackSendsTheTaskBack() {
        // With no back stack, the back key is consumed and the task is moved to the back rather
        // than finished.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
