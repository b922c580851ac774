/*
 * Describes workout goals measured in minutes, using raw values from R.array.goal_workout_values
 * and the type "activity". Unlike sleep and steps, it puts a dot and a number label on every raw
 * value. Captions sit at indices 1 and 3, and values are rounded to whole minutes.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.timeline.formatters.WeightFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WorkoutGoalsDescriptor extends GoalDescriptor
{
    private WeightFormatter mWeightFormatter = new WeightFormatter();

    public WorkoutGoalsDescriptor(Resources aResources, UserProfile aUserProfile)
    {
        super(aResources, R.array.goal_workout_values, aUserProfile);
    }

    /**
     * Reads the unit type from the inherited profile on each call.
     */
    private UnitsType getCurrentUnitType()
    {
        return userProfile.getUnitsOrDefault();
    }

    @Override
    public CharSequence getSelectedText(Resources aResources)
    {
        // The selected text is the "min" suffix from getUnits, since workout goals are in minutes.
        mWeightFormatter.setUnitsType(getCurrentUnitType());
        return  getUnits();
    }

    @Override
    public String getUnits()
    {
        // The suffix is appended to labels with no space, so 30 becomes "30min".
        return "min";
    }

    @Override
    public String getType()
    {
        return "activity";
    }

    @Override
    public List<DottedSeekBarElement<Integer>> getDotsPositions()
    {
        List<DottedSeekBarElement<Integer>> values = new ArrayList<>();
        // Steps by 1, so four raw values give dots at indices 0 through 3.
        for (int i = 0; i < getRawValues().length; i++)
        {
            values.add(new DottedSeekBarElement<Integer>(i, i));
        }
        return values;
    }

    @Override
    public List<DottedSeekBarElement<String>> getCaptions(Resources aResources)
    {
        // Indices 1 and 3 fall on dots here because every index has one.
        List<DottedSeekBarElement<String>> captions = Arrays.asList(
                new DottedSeekBarElement<String>(1, aResources.getString(R.string.goal_seekbar_good_start_caption)),
                new DottedSeekBarElement<String>(3, aResources.getString(R.string.goal_seekbar_recommended_caption))
        );
        return captions;
    }

    @Override
    public List<DottedSeekBarElement<String>> getNumbers()
    {
        List<DottedSeekBarElement<String>> numbers = new ArrayList<>();
        for (int i = 0; i < getRawValues().length; i++)
        {
            // The cast truncates fractional raw values, so 45.9 is labelled "45min".
            numbers.add(new DottedSeekBarElement<String>(i, String.valueOf((int)getRawValues()[i]) + getUnits()));
        }
        return numbers;
    }

    @Override
    public CharSequence getFormattedValue(double aValue)
    {
        // Rounds to the nearest whole minute; 29.5 shows as "30".
        return String.valueOf(Math.round(aValue));
    }
}
