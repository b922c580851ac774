/*
 * Supplies the main-menu entry for calorie tracking, with a fixed caption and drawable, white text
 * and no deep link. On click it reads the stored calorie budget and opens either the goal-weight
 * setup screen or the nutrition screen in a new task.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.calories.activity.NutritionActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;

/**
 * Starts Calories menu element
 */
public class CaloriesMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "Ate late";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return "Calories";
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        Intent i;
        // Any budget whose integer value is below one, such as 0 or a negative number, leads to
        // goal setup; a budget of 1800 opens NutritionActivity instead.
        if (CaloriesManager.getBudgetCalorie().intValue() < 1) {
            i = new Intent(activity, GoalWeightSetupActivity.class);
        } else {
            i = new Intent(activity, NutritionActivity.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Uri deepLinkUri() {
        return null;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
