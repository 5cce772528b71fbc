/*
 * Serves page fragments from a list owned by the caller; the list is kept by reference, so
 * changing it changes the pages.
 */
package com.milato.hihz.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pager over a fixed list of page fragments. It keeps the legacy behaviour, so the pages get
 * setUserVisibleHint calls when they are shown, which is what starts their first load.
 */
public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Fragment> fragments;

    public MyFragmentStatePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the same instance every time; after a state restore the FragmentManager reuses
        // the fragments it restored rather than calling this.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
