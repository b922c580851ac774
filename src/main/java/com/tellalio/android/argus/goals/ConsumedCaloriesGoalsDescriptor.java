/*
 * Describes the consumed-calories goal for the goal-setting screen. The base constructor loads its
 * float values from an array resource, the selected-state text comes from a string resource, and
 * values are shown as whole numbers. It supplies no dot positions, numbers or captions.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;

import java.util.List;

/**
 * Provides required for {@link GoalSettingActivity} functionality for consumed calories goal type.
 */
public class ConsumedCaloriesGoalsDescriptor extends GoalDescriptor {
    public ConsumedCaloriesGoalsDescriptor(Resources resources, UserProfile userProfile) {
        super(resources, R.array.goal_consumed_calories_values, userProfile);
    }

    @Override
    public CharSequence getSelectedText(Resources resources) {
        return resources.getString(R.string.format_calories);
    }

    @Override
    public String getUnits() {
        return "";
    }

    @Override
    public String getType() {
        return "consumedcalories";
    }

    @Override
    public List<DottedSeekBarElement<Integer>> getDotsPositions() {
        // Returns null rather than an empty list, as do getNumbers and getCaptions below.
        return null;
    }

    @Override
    public List<DottedSeekBarElement<String>> getNumbers() {
        return null;
    }

    @Override
    public List<DottedSeekBarElement<String>> getCaptions(Resources resources) {
        return null;
    }

    @Override
    public CharSequence getFormattedValue(double value) {
        // %.0f rounds to no decimals in the default locale, e.g. 1834.6 gives "1835".
        return String.format("%.0f", value);
    }
}
