/*
 * Formats an elevation as a whole number, a space and the short distance unit label. Only a METRIC
 * units type keeps the input as meters; any other value, null included, converts it with
 * FeetUnitsConverter and rounds. The label is looked up again from the current units type on every
 * getUnit call, and format builds on it. The decorator, if given, runs before the text is wrapped
 * in a SpannableString.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;
import android.text.SpannableString;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.UnitsUtils;
import com.tellalio.android.argus.utils.units_converts.FeetUnitsConverter;

import java.util.Locale;

public class ElevationFormatter implements UnitDependantNumberFormatter {
    private UnitsType mUnitsType;
    private FeetUnitsConverter mFeetUnitsConverter = new FeetUnitsConverter();

    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        // Do nothing
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    @Override
    public void setUnitsType(UnitsType unitsType) {
        mUnitsType = unitsType;
    }

    @Override
    public CharSequence format(Number value) {
        return format(value, null);
    }

    @Override
    public CharSequence format(Number elevation, CharSequenceDecorator charSequenceDecorator) {
        SpannableString ss = null;
        if (elevation != null) {
            // The label is concatenated into the pattern itself, and %d takes the long value, e.g.
            // 250 gives "250 " followed by the label.
            CharSequence formatted = String.format(Locale.getDefault(), "%d " + getUnit(), getUnitSpecificElevationValue(elevation));
            if (charSequenceDecorator != null) {
                formatted = charSequenceDecorator.decorate(formatted);
            }
            ss = new SpannableString(formatted);
        }
        return ss;
    }

    private long getUnitSpecificElevationValue(Number elevation) {
        long result;
        // Only an exact METRIC match skips conversion, so a null units type is shown in feet.
        if (mUnitsType == UnitsType.METRIC) {
            // intValue truncates fractional meters: 12.8 gives 12.
            result = elevation.intValue();
        } else {
            // The input is truncated to int before conversion, and the converted result is then
            // rounded to the nearest whole number.
            result = Math.round(mFeetUnitsConverter.convertFromSIUnits(elevation.intValue()));
        }
        return result;
    }

    @Override
    public CharSequence getUnit() {
        return UnitsUtils.getShortDistanceUnit(ApplicationContextProvider.getApplicationContext(), mUnitsType);
    }

    @Nullable
    @Override
    public CharSequence formatPlural(Number value, CharSequenceDecorator charSequenceDecorator) {
        return null;
    }
}
