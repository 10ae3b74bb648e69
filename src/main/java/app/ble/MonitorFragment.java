/*
 * Inflates the monitor layout, sizes its drawview area from the screen width, then hands the root
 * view to the host, which must be MainActivity because of the cast.
 */
package app.ble;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.smart.smartbms.MainActivity;
import com.smart.smartbmsEN.R;

public class MonitorFragment extends Fragment {
    public View rootView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = layoutInflater.inflate(R.layout.fragment_monitor, viewGroup, false);
        LinearLayout linearLayout = (LinearLayout) this.rootView.findViewById(R.id.drawview);
        WindowManager windowManager = (WindowManager) rootView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();

        windowManager.getDefaultDisplay().getSize(point);
        int width = point.x;
        // Height is the width divided by 1.8 and rounded: a screen 1080 pixels wide gives an area
        // 1080 by 600.
        int round = Math.round(((float) width) / 1.8f);
        // setBottom only moves the view's edge until the next layout pass, which places it by the
        // layout params set below.
        linearLayout.setBottom(width);
        // The existing params object is changed and then passed back through setLayoutParams,
        // which requests a new layout; changing the fields alone would not.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        layoutParams.height = round;
        layoutParams.width = width;
        linearLayout.setLayoutParams(layoutParams);
        ((MainActivity) getActivity()).SetView_MonitorFragment(this.rootView);
        return rootView;
    }
}
