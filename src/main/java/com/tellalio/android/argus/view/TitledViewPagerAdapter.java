/*
 * Serves pages straight from a list of TitledFragment, so the page count, each page's fragment and
 * the tab titles all come from the same list by index.
 */
package com.tellalio.android.argus.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tellalio.android.argus.main_menu.TitledFragment;

import java.util.List;

/**
 * Pages the given titled fragments; each page's title is its fragment's title.
 */
public class TitledViewPagerAdapter extends FragmentPagerAdapter {

    private final List<? extends TitledFragment> mFragments;

    public TitledViewPagerAdapter(FragmentManager fragmentManager, List<? extends TitledFragment> fragments) {
        super(fragmentManager);
        // The list is kept by reference, so changes to it show in getCount; the pager learns of
        // them only through notifyDataSetChanged.
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragments.get(position).getPageTitle();
    }
}
