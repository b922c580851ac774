/*
 * Hosts a two-tab pager with a food items page and a recipe page. Shortly after each resume it
 * switches to the recipe page. save() forwards to the fragment on the current page when that
 * fragment implements OnSaveListener.
 */
package com.tellalio.android.argus.calories.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.argus.view.ViewPagerTabView;

import java.util.ArrayList;

public class RecipesItemFragment extends BaseFragment implements OnSaveListener {

    FillingView mToolbar;

    ViewPagerTabView mViewPagerTabView;
    ViewPager mViewPager;

    private BasicFragmentsViewPagerAdapter mUserActivityResolverFragmentPager;

    private static final String LOG_TAG = RecipesItemFragment.class.getSimpleName();
    /**
     * Milliseconds to wait after resume before switching pages.
     */
    private static int DELAY = 500;


    public static RecipesItemFragment newInstance() {

        RecipesItemFragment recipesItemFragment = new RecipesItemFragment();
        return recipesItemFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_add_recipe_items, null);

        mToolbar = view.findViewById(R.id.main_menu_toolbars);
        mViewPager = view.findViewById(R.id.view_pager);
        mViewPagerTabView = view.findViewById(R.id.view_pager_tab_view);
        // The adapter is built with the activity's fragment manager, and the tab definitions come
        // from getFragmentsDefinitions().
        mUserActivityResolverFragmentPager = new BasicFragmentsViewPagerAdapter(LOG_TAG,
                getActivity().getSupportFragmentManager(), getFragmentsDefinitions());
        mViewPager.setAdapter(mUserActivityResolverFragmentPager);
        mViewPagerTabView.setViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        mToolbar.setBackgroundColor(ContextCompat.getColor(getParent(), R.color.calories_color));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waits DELAY ms (500), skips the switch if the activity is finishing, then selects index
        // 1, which is the recipe page given the order set in getFragmentsDefinitions.
        mViewPager.postDelayed(() -> {
            if (!ContextUtils.isNotFinishing(getActivity())) {
                return;
            }
            Log.i(LOG_TAG, "onREsume : current pager position : " + mViewPager.getCurrentItem());
            mViewPager.setCurrentItem(1);
        }, DELAY);
    }

    private BasicFragmentsViewPagerAdapter.FragmentDefinition newFoodItemsFragmentDefinition() {
        Bundle args = new Bundle();
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(getString(R.string.food_item), CaloriesFoodItemsFragment.class, args);
    }

    private BasicFragmentsViewPagerAdapter.FragmentDefinition newRecipeFragmentDefinition() {
        Bundle args = new Bundle();
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(getString(R.string.recipe), CaloriesRecipeFragment.class, args);
    }

    /**
     * List order fixes the tab indexes: 0 is food items and 1 is recipe. onResume depends on this
     * order.
     */
    private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {
        ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> fragments = new ArrayList<>();
        fragments.add(newFoodItemsFragmentDefinition());
        fragments.add(newRecipeFragmentDefinition());

        return fragments;
    }

    @Override
    public void save(TextView save, ProgressBar mProgressBar) {
        // Asks the adapter for the fragment at the current page. If it is not an OnSaveListener,
        // nothing is saved and the button and progress bar are left unchanged.
        Fragment frag = mUserActivityResolverFragmentPager.getItem(mViewPager.getCurrentItem());
        if (frag instanceof OnSaveListener) {

            ((OnSaveListener) frag).save(save, mProgressBar);

        }
    }

}
