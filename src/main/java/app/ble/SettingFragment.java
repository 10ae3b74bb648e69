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
    public void A(Bundle bundle) {
        super.A(bundle);
        // Both argument strings are read but their values are discarded.
        if (this.g != null) {
            this.g.getString("param1");
            this.g.getString("param2");
        }
    }

    @Override
    public View B(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_setting, viewGroup, false);
        ((MainActivity) g()).SetView_SettingFragment(this.rootView);
        return this.rootView;
    }
}
