package com.tellalio.android.argus.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.tellalio.android.argus.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages fragments described by FragmentDefinitions (title, class, arguments, page width). Each
 * page's fragment is made once and kept, so getItem returns the same fragment every time; the
 * fragments a restored fragment manager already holds are reused.
 */
public class BasicFragmentsViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * A page: its title, its fragment's class and arguments, and its width as a share of the pager.
     */
    public static class FragmentDefinition {
        private final CharSequence mTitle;
        private final Class<? extends Fragment> mFragmentClass;
        private final Bundle mArguments;
        private final float mPageWidth;

        public FragmentDefinition(CharSequence title, Class<? extends Fragment> fragmentClass, Bundle arguments) {
            // Full pager width.
            this(title, fragmentClass, arguments, 1.0f);
        }

        public FragmentDefinition(CharSequence title, Class<? extends Fragment> fragmentClass, Bundle arguments, float pageWidth) {
            mTitle = title;
            mFragmentClass = fragmentClass;
            mArguments = arguments;
            mPageWidth = pageWidth;
        }

        public CharSequence getTitle() {
            return mTitle;
        }

        public Class<? extends Fragment> getFragmentClass() {
            return mFragmentClass;
        }

        public Bundle getArguments() {
            return mArguments;
        }

        public float getPageWidth() {
            return mPageWidth;
        }
    }

    private final String mTag;
    private final List<FragmentDefinition> mDefinitions;
    private final List<Fragment> mFragments;

    public BasicFragmentsViewPagerAdapter(String tag, FragmentManager fragmentManager, ArrayList<FragmentDefinition> definitions) {
        super(fragmentManager);
        mTag = tag;
        // Copied, so later changes to the caller's list don't change the page count.
        mDefinitions = new ArrayList<>(definitions);
        mFragments = new ArrayList<>(definitions.size());

        // Filled with nulls, so there is always one slot per definition and set(position) never
        // goes out of range.
        for (int i = 0; i < definitions.size(); ++i) {
            mFragments.add(null);
        }
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be in 0..getCount() − 1.
        Fragment fragment = mFragments.get(position);

        if (fragment == null) {
            final FragmentDefinition definition = mDefinitions.get(position);
            try {
                // Needs a public no-argument constructor; failures are rethrown with the tag.
                fragment = definition.getFragmentClass().newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(mTag + ": could not create " + definition.getFragmentClass(), e);
            }
            if (definition.getArguments() != null) {
                // Without arguments, the fragment gets none.
                fragment.setArguments(definition.getArguments());
            }
            // Cached, so later getItem calls return this same instance.
            mFragments.set(position, fragment);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // As with FragmentPagerAdapter, a page the fragment manager doesn't hold yet gets a new
        // fragment: one already handed to the manager (e.g. by a call before the pager's first
        // populate, its add still pending) is not added a second time.
        if (mFragments.get(position) != null && mFragments.get(position).getFragmentManager() != null) {
            mFragments.set(position, null);
        }
        // A fragment manager restored from saved state hands back its own fragment instance.
        final Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // super calls getItem only when the manager holds no fragment for this page. Keeping what
        // it returns makes getItem hand back the fragment actually shown.
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at construction.
        return mDefinitions.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mDefinitions.get(position).getTitle();
    }

    @Override
    public float getPageWidth(int position) {
        // A share of the pager width. For example, 0.5 shows two such pages side by side.
        return mDefinitions.get(position).getPageWidth();
    }

    /**
     * Forgets the fragments; call when the host is destroyed.
     */
    public void onDestroy() {
        Log.d(mTag, "Adapter destroyed");
        // Slots are cleared but kept, so positions stay valid. The fragments are not removed from
        // the manager.
        for (int i = 0; i < mFragments.size(); ++i) {
            mFragments.set(i, null);
        }
    }
}
