/*
 * Builds a two-page pager for the meal plans screen: page 0 holds MealPlansFragment and page 1
 * holds RecipesFragment, and the page titles come from string resources.
 */
package com.tellalio.android.argus.mealplans;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.R;

/**
 * The meal plans screen: the plans with the test that suggests one, and the recipes of all plans.
 */
public class MealPlansActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_plans);
        ViewPager pager = (ViewPager) findViewById(R.id.meal_plans_tabs_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 yields the recipes page, which covers page 1 because
                // getCount is 2; FragmentPagerAdapter calls this only for a page that has no
                // fragment yet.
                return position == 0 ? new MealPlansFragment() : new RecipesFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Uses the same position rule as getItem: 0 gives the plans title and any other
                // position gives the recipes title.
                return getString(position == 0 ? R.string.meal_plans_tab_plans : R.string.meal_plans_tab_recipes);
            }
        });
    }
}
