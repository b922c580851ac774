/*
 * Hosts the meal-plan detail fragment for the plan id given to start, and hands activity results
 * on to that fragment.
 */
package com.tellalio.android.argus.mealplans.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.R;

/**
 * Shows one meal plan (MealPlanDetailFragment).
 */
public class MealPlanDetailActivity extends AppCompatActivity {

    private static final String EXTRA_PLAN_ID = "planId";

    public static void start(Context context, String planId) {
        Intent intent = new Intent(context, MealPlanDetailActivity.class);
        intent.putExtra(EXTRA_PLAN_ID, planId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_plan_detail);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.meal_plan_detail_container,
                            MealPlanDetailFragment.newInstance(getIntent().getStringExtra(EXTRA_PLAN_ID)))
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The premium screens are started on this activity; the fragment reloads after an upgrade.
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.meal_plan_detail_container);
        // Results of screens started from this activity arrive here, not in the fragment, so every
        // request code is passed through unfiltered.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
