package app.ble;

import androidx.fragment.app.Fragment;

import java.util.List;

public class FragmentTabAdapter extends b.k.a.q {
    public List<Fragment> fragments;

    public FragmentTabAdapter(b.k.a.j manager, List<Fragment> fms) {
        super(manager);
        // Keeps the caller's list itself, so later changes to it show up in c().
        this.fragments = fms;
    }

    @Override
    public int c() {
        return this.fragments.size();
    }
}
