package app.ble;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {
    public List<Fragment> fragments;

    public FragmentTabAdapter(FragmentManager manager, List<Fragment> fms) {
        super(manager);
        // Keeps the caller's list itself, so later changes to it show up in getCount().
        this.fragments = fms;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }
}
