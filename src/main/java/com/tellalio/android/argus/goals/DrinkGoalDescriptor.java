/*
 * Describes the drink goal. The base constructor loads the allowed goal values as floats from an
 * array resource, and this class turns them into seek bar elements. Each value's index serves as
 * its dot position, and the same index labels it with the value cast to int plus the empty unit
 * string. Two fixed captions are attached at indexes 1 and 3.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides required for {@link com.tellalio.android.argus.goals.GoalSettingActivity} functionality for drink goal type.
 */
public class DrinkGoalDescriptor extends GoalDescriptor {

    public DrinkGoalDescriptor(Resources resources, UserProfile userProfile) {
        super(resources, R.array.goal_drink_values, userProfile);
    }

    @Override
    public String getSelectedText(Resources resources) {
        return resources.getString(R.string.goal_selected_unit_drink);
    }

    @Override
    public String getUnits() {
        return "";
    }

    @Override
    public String getType() {
        return "drink";
    }

    @Override
    public List<DottedSeekBarElement<Integer>> getDotsPositions() {
        final List<DottedSeekBarElement<Integer>> dotsPositions = new ArrayList<>();
        for (int i = 0; i < getRawValues().length; i++) {
            // Both arguments are the index i, giving one dot per configured value in array order.
            dotsPositions.add(new DottedSeekBarElement<>(i, i));
        }
        return dotsPositions;
    }

    @Override
    public List<DottedSeekBarElement<String>> getCaptions(Resources resources) {
        // The fixed indexes 1 and 3 point past the end of a values array shorter than four
        // entries; Arrays.asList returns a fixed-size list.
        final List<DottedSeekBarElement<String>> captions = Arrays.asList(
                new DottedSeekBarElement<>(1, resources.getString(R.string.goal_seekbar_good_start_caption)),
                new DottedSeekBarElement<>(3, resources.getString(R.string.goal_seekbar_recommended_caption)));
        return captions;
    }

    @Override
    public List<DottedSeekBarElement<String>> getNumbers() {
        final List<DottedSeekBarElement<String>> numbers = new ArrayList<>();
        for (int i = 0; i < getRawValues().length; i++) {
            // The (int) cast truncates, e.g. 2.5 becomes "2", and getUnits appends nothing here.
            numbers.add(new DottedSeekBarElement<>(i, String.valueOf((int) getRawValues()[i]) + getUnits()));
        }
        return numbers;
    }

    @Override
    public CharSequence getFormattedValue(double value) {
        // Math.round rounds half up to a long, e.g. 2.5 gives "3" and 7.0 gives "7".
        return String.valueOf(Math.round(value));
    }
}
