/*
 * Robolectric tests of MainActivity's start-up. The first stores a local password in the "config"
 * preferences before launch, then checks the three tab titles, the open search dialog and the two
 * prepared commands. The second marks the activity as not its task's root and checks that it ends
 * up finishing.
 */
package com.smart.smartbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.Button;

import com.google.android.material.tabs.TabLayout;
import com.smart.smartbmsEN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTabsSearchDialogAndStoredPassword() {
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putInt("LocalPassword", 0x01020304).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabctrl);
        assertEquals("Monitor", tabs.getTabAt(0).getText().toString());
        assertEquals("Voltage", tabs.getTabAt(1).getText().toString());
        assertEquals("Setting", tabs.getTabAt(2).getText().toString());
        assertTrue(activity.searchDialog.isShowing());
        Button search = activity.searchDialog.findViewById(R.id.buttonsearch);
        assertEquals("Search", search.getText().toString());
        // Both commands carry two leading bytes followed by the stored password, the layout
        // BatteryMonitor reads with getInt(2).
        assertArrayEquals(new byte[] {(byte) 0xc5, 'e', 1, 2, 3, 4}, activity.monitorTabCommand);
        assertArrayEquals(new byte[] {(byte) 0x56, 0, 1, 2, 3, 4}, activity.readSettingsCommand);
    }

    @Test
    public void launchOverAnotherActivityOfTheTaskFinishes() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set before create() so the activity already reports that it is not its task's root when
        // onCreate runs.
        shadowOf(controller.get()).setIsTaskRoot(false);
        // a finish in onCreate takes the activity straight to destroy
        controller.create().destroy();
        assertTrue(controller.get().isFinishing());
    }
}
