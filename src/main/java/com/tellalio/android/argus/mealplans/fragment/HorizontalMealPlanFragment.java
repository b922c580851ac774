/*
 * Shows one meal plan, picked by index from a serialized list, as a card with name, title,
 * description, a recommended badge, a link to the plan's detail screen and a nested pager of
 * per-day pages. newInstance stores the index and list in the arguments bundle, onCreate reads
 * them back into fields, onCreateView inflates and binds the views, and onViewCreated attaches the
 * pager adapter and fills in the text. The recommended flag can be set at any time: setRecommended
 * applies it to the badge only once views are bound, and onViewCreated and onResume apply it
 * again.
 */
package com.tellalio.android.argus.mealplans.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.mealplans.MealViewPager;
import com.tellalio.android.argus.mealplans.details.MealPlanDetailActivity;
import com.tellalio.android.argus.mealplans.model.MealPlanData;
import com.tellalio.android.argus.utils.Globals;

import java.util.ArrayList;

public class HorizontalMealPlanFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the plan's position in the list.
     */
    private static final String ARGUMENT = "index";
    private static final String MEAL_PLAN_DATA = "MealPlanData";

    @BindView(R.id.name)
    protected TextView name;

    @BindView(R.id.description)
    protected TextView description;

    @BindView(R.id.title)
    protected TextView title;
    @BindView(R.id.learnMore)
    protected LinearLayout learnMore;
    @BindView(R.id.suggestionIcon)
    protected ImageView suggestedIcon;
    @BindView(R.id.viewpager)
    protected MealViewPager viewPager;
    @BindView(R.id.main_layout)
    protected LinearLayout mainLayout;
    @BindView(R.id.mealDay)
    protected TextView mealDay;

    private int indexNumber;
    /**
     * Controls whether the suggestion icon is visible; it is read each time the view is filled or
     * resumed.
     */
    public boolean recommended = false;
    private CustomFragmentPagerAdapter
            customFragmentPageAdapter;

    private ArrayList<MealPlanData> mMealPlanDatas;

    public static HorizontalMealPlanFragment newInstance(int index, ArrayList<MealPlanData> mealPlanDatas) {
        HorizontalMealPlanFragment horizontalPremiumFragment = new HorizontalMealPlanFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT, index);
        args.putSerializable(MEAL_PLAN_DATA, mealPlanDatas);
        horizontalPremiumFragment.setArguments(args);
        return horizontalPremiumFragment;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
        // The views are bound only in onCreateView, so before that the flag is just stored and
        // shown later by onViewCreated or onResume.
        if (suggestedIcon != null)
            suggestedIcon.setVisibility(recommended ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (recommended) suggestedIcon.setVisibility(View.VISIBLE);
        else suggestedIcon.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to position 1 when no arguments bundle is attached.
        indexNumber = (getArguments() != null ? getArguments().getInt(ARGUMENT) : 1);
        mMealPlanDatas = (ArrayList<MealPlanData>) getArguments().getSerializable(MEAL_PLAN_DATA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_horizontal_meal_view, container, false);
        // Binding must happen here, before the bound fields are used in onViewCreated and
        // onResume.
        ButterKnife.bind(this, v);
        Globals.changeDrawableBackground(mainLayout, getActivity(), R.color.white);
        // Asks the pager's parent views not to take over touch events, so horizontal swipes stay
        // with the nested day pager.
        viewPager.requestDisallowInterceptTouchEvent(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the child fragment manager because the day pages are nested inside this fragment.
        customFragmentPageAdapter = new CustomFragmentPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(customFragmentPageAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Days are shown starting from 1
                int dayNo = i;
                // Increments a local copy so the listener argument is left unchanged; selecting
                // page 2 shows "Day 3".
                mealDay.setText("Day " + ++dayNo);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        if (mMealPlanDatas != null) {
            // indexNumber must be a valid position in the list, otherwise get throws; a null entry
            // leaves the card's text unset.
            MealPlanData mealPlanData = mMealPlanDatas.get(indexNumber);
            if (mealPlanData != null) {
                name.setText(mealPlanData.getName());
                title.setText(mealPlanData.getTitle());
                description.setText(mealPlanData.getDescription());
                // The listener captures this plan, so a click opens the detail screen with this
                // plan's id.
                learnMore.setOnClickListener(view1 -> {
                    MealPlanDetailActivity.start(getContext(), mealPlanData.getId());
                });
                if (recommended) suggestedIcon.setVisibility(View.VISIBLE);
                else suggestedIcon.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Serves one page per day of the selected plan, reading the outer fragment's list and index;
     * with no list it serves a single page built from the position alone.
     */
    public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {
        public CustomFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // The day plan list is passed through a raw ArrayList cast; page 0 gets position 0 of
            // that list.
            if (mMealPlanDatas != null)
                return HorizontalImageFragment.newInstance(position, (ArrayList)
                        mMealPlanDatas.get(indexNumber).getDayPlan());
            else
                return HorizontalImageFragment.newInstance(position);

        }


        @Override
        public int getCount() {
            // With a list, the count is the size of the selected plan's day plan, for example 7
            // days gives 7 pages; without one it is 1.
            return mMealPlanDatas != null ?
                    mMealPlanDatas.get(indexNumber).getDayPlan().size() :
                    1;
        }
    }
}
