/*
 * Prints the view tree after setup, depth first: each shown TextView gives its resource name or
 * class, with its text, or its hint when the text is empty.
 */
package standin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.smart.smartbms.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: puts a battery-monitor stand-in in range, launches MainActivity as Android does and
 * prints what the screen shows. Run with `mvn -q test -Dtest=Start`; the default test run leaves
 * it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        new BatteryMonitor("BMS-Standin", "00:11:22:33:44:55", -60).putInRange();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Search dialog");
        print(activity.searchDialog.getWindow().getDecorView());
        System.out.println("== Tabs");
        print(activity.tabLayout);
        System.out.println("== Tab " + activity.tabLayout.getTabAt(activity.viewPager.getCurrentItem()).getText());
        print(activity.fragments.get(activity.viewPager.getCurrentItem()).getView());
    }

    public static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            String id = view.getId() == View.NO_ID ? view.getClass().getSimpleName()
                    : view.getResources().getResourceEntryName(view.getId());
            System.out.println(id + ": " + (text == null ? "" : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
