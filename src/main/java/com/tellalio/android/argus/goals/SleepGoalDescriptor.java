/*
 * Describes the sleep goal for the goal-setting seek bar, using the raw values in
 * R.array.goal_sleep_values loaded by GoalDescriptor. Dots and number labels go on every second
 * raw value. Captions mark indices 2 and 6, and values are shown with one decimal place.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SleepGoalDescriptor extends GoalDescriptor
{

    /**
     * With "0.0", 8 formats as "8.0". The separator comes from the default locale, so some locales
     * show "8,0".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("0.0");

    public SleepGoalDescriptor(Resources aResources, UserProfile aUserProfile)
    {
        super(aResources, R.array.goal_sleep_values, aUserProfile);
    }

    @Override
    public String getSelectedText(Resources aResources)
    {
        return aResources.getString(R.string.goal_selected_unit_sleep);
    }

    @Override
    public String getUnits()
    {
        // Reads the unit through the application context rather than the Resources passed to the
        // other methods.
        return ApplicationContextProvider.getApplicationContext().getString(R.string.goal_sleep_unit);
    }

    @Override
    public String getType()
    {
        return "sleepreport";
    }

    @Override
    public List<DottedSeekBarElement<Integer>> getDotsPositions()
    {
        List<DottedSeekBarElement<Integer>> values = new ArrayList<>();
        // Steps by 2, so seven raw values give dots at indices 0, 2, 4 and 6. The index is used as
        // both position and value.
        for (int i = 0; i < getRawValues().length; i+=2)
        {
            values.add(new DottedSeekBarElement<Integer>(i, i));
        }
        return values;
    }

    @Override
    public List<DottedSeekBarElement<String>> getNumbers()
    {
        List<DottedSeekBarElement<String>> captions = new ArrayList<>();
        for (int i = 0; i < getRawValues().length; i+=2)
        {
            // The cast truncates, so a raw 7.5 is labelled "7" followed by the sleep unit string.
            captions.add(new DottedSeekBarElement<String>(i, String.valueOf((int)getRawValues()[i]) + getUnits()));
        }
        return captions;
    }

    @Override
    public List<DottedSeekBarElement<String>> getCaptions(Resources aResources)
    {
        // These indices are into the same raw value array as the dots. Arrays.asList returns a
        // fixed-size list, so callers cannot add to it.
        List<DottedSeekBarElement<String>> captions = Arrays.asList(
                new DottedSeekBarElement<String>(2, aResources.getString(R.string.goal_seekbar_good_start_caption)),
                new DottedSeekBarElement<String>(6, aResources.getString(R.string.goal_seekbar_recommended_caption))
        );
        return captions;
    }

    @Override
    public CharSequence getFormattedValue(double aValue)
    {
        return mDecimalFormat.format(aValue);
    }
}
