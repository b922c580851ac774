/*
 * Describes the steps goal for the goal-setting seek bar, using raw values from
 * R.array.goal_steps_values. Dots and labels are placed on every second raw value, and labels are
 * shown in thousands. Captions sit at indices 2 and 6, and selected values are shown as whole
 * numbers.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StepsGoalDescriptor extends GoalDescriptor
{

    public StepsGoalDescriptor(Resources aResources, UserProfile aUserProfile)
    {
        super(aResources, R.array.goal_steps_values, aUserProfile);
    }

    @Override
    public String getSelectedText(Resources aResources)
    {
        return aResources.getString(R.string.goal_selected_unit_steps);
    }

    @Override
    public String getUnits()
    {
        return ApplicationContextProvider.getApplicationContext().getString(R.string.goal_steps_unit);
    }

    @Override
    public String getType()
    {
        return "steps";
    }

    @Override
    public List<DottedSeekBarElement<Integer>> getDotsPositions()
    {
        List<DottedSeekBarElement<Integer>> values = new ArrayList<>();
        // Same every-second-index pattern as the number labels, so each dot lines up with a label.
        for (int i = 0; i < getRawValues().length; i+=2)
        {
            values.add(new DottedSeekBarElement<Integer>(i, i));
        }
        return values;
    }

    @Override
    public List<DottedSeekBarElement<String>> getCaptions(Resources aResources)
    {
        // These caption positions are raw value indices, matching the layout used for sleep.
        List<DottedSeekBarElement<String>> captions = Arrays.asList(
                new DottedSeekBarElement<String>(2, aResources.getString(R.string.goal_seekbar_good_start_caption)),
                new DottedSeekBarElement<String>(6, aResources.getString(R.string.goal_seekbar_recommended_caption))
        );
        return captions;
    }

    @Override
    public List<DottedSeekBarElement<String>> getNumbers()
    {
        List<DottedSeekBarElement<String>> captions = new ArrayList<>();
        for (int i = 0; i < getRawValues().length; i+=2)
        {
            // The cast applies before the division, so this is integer division. A raw 7500
            // becomes 7500 / 1000 = 7, shown as "7" plus the steps unit.
            captions.add(new DottedSeekBarElement<String>(i, String.valueOf((int)getRawValues()[i]/1000) + getUnits()));
        }
        return captions;
    }

    @Override
    public CharSequence getFormattedValue(double aValue)
    {
        // Math.round rounds half up to a long, so 7499.5 shows as "7500".
        return String.valueOf(Math.round(aValue));
    }
}
