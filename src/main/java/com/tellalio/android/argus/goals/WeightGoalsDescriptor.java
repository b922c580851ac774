/*
 * Formats weight goals in the unit system of the user's profile. Stored values are converted from
 * SI units only when the profile uses imperial units, then shown with one decimal place. The unit
 * label comes from a WeightFormatter set to the same unit type. Weight defines no seek bar dots,
 * captions or numbers, and those getters return null.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.timeline.formatters.WeightFormatter;
import com.tellalio.android.argus.utils.ConvertersUtils;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

import java.text.DecimalFormat;
import java.util.List;

public class WeightGoalsDescriptor extends GoalDescriptor
{
    private DecimalFormat mDecimalFormat = new DecimalFormat("0.0");
    /**
     * Only the unit label is taken from this formatter; its units type is reset before each use.
     */
    private WeightFormatter mWeightFormatter =  new WeightFormatter();
    public WeightGoalsDescriptor(Resources aResources, UserProfile aUserProfile)
    {
        super(aResources,R.array.goal_weight_values, aUserProfile);
    }

    @Override
    public CharSequence getSelectedText(Resources aResources)
    {
        mWeightFormatter.setUnitsType(getCurrentUnitType());
        return  mWeightFormatter.getUnit();
    }

    @Override
    public String getUnits()
    {
        // Empty, because the unit label comes from getSelectedText instead.
        return "";
    }

    @Override
    public String getType()
    {
        return "weight";
    }

    @Override
    public List<DottedSeekBarElement<Integer>> getDotsPositions()
    {
        // Returns null rather than an empty list, so callers must handle a null result.
        return null;
    }

    @Override
    public List<DottedSeekBarElement<String>> getCaptions(Resources aResources)
    {
        return null;
    }

    @Override
    public List<DottedSeekBarElement<String>> getNumbers()
    {
        return null;
    }

    @Override
    public CharSequence getFormattedValue(double aValue)
    {
        UnitsType unitsType = getCurrentUnitType();
        // Every non-imperial unit type is formatted unconverted, as stored.
        if (unitsType.equals(UnitsType.IMPERIAL))
        {
            UnitsConverter unitsConverter = ConvertersUtils.getWeightConverter(unitsType);
            // The value is converted before formatting, so the single decimal place applies in the
            // user's units.
            aValue = unitsConverter.convertFromSIUnits(aValue);
        }

        return mDecimalFormat.format(aValue);
    }

    private UnitsType getCurrentUnitType()
    {
        // userProfile is the profile inherited from GoalDescriptor; it is read on each call so the
        // current unit setting is used.
        return userProfile.getUnitsOrDefault();
    }
}
