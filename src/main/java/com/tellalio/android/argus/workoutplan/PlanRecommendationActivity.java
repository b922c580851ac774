/*
 * Activity that shows PlanRecommendationFragment in the workout plan layout, with the layout's
 * title hidden.
 */
package com.tellalio.android.argus.workoutplan;

import android.os.Bundle;
import android.view.View;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;

/**
 * Hosts the program carousel (PlanRecommendationFragment), from which a program is bought.
 */
public class PlanRecommendationActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_plan);
        findViewById(R.id.txt_title).setVisibility(View.GONE);
        // This runs on every creation, including recreation after a configuration change.
        WorkoutPlansManager.initialize(this);
        // The fragment is pushed only on a fresh start, because after recreation the restored
        // fragment is already there and pushing again would add a second copy.
        if (savedInstanceState == null) {
            push(new PlanRecommendationFragment());
        }
    }
}
