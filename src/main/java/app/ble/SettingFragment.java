/*
 * Inflates the settings layout and hands its root view to the host activity, which must be
 * MainActivity because the result of getActivity is cast.
 */
package app.ble;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.smart.smartbms.MainActivity;
import com.smart.smartbmsEN.R;

public class SettingFragment extends Fragment {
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        this.rootView = layoutInflater.inflate(R.layout.fragment_setting, viewGroup, false);
        ((MainActivity) getActivity()).SetView_SettingFragment(this.rootView);
        return this.rootView;
    }
}
