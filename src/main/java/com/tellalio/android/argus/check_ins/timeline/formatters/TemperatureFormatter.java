/*
 * Formats a Kelvin value as rounded whole degrees followed directly by the degree sign and letter,
 * with no space. Celsius is used for METRIC and Fahrenheit for any other units type. The
 * decorator, if given, receives the whole text, unit included.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;
import com.tellalio.android.argus.utils.UnitsConversionUtils;

import java.util.Locale;

/**
 * Shows a temperature given in Kelvin as whole degrees Celsius (metric) or Fahrenheit
 * (imperial): 293.15 gives "20°C" or "68°F".
 */
public class TemperatureFormatter implements UnitDependantNumberFormatter {
    /**
     * Never null once constructed, because setUnitsType maps null to DEFAULT.
     */
    private UnitsType mUnitsType;

    public TemperatureFormatter(UnitsType unitsType) {
        setUnitsType(unitsType);
    }

    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        // The unit is a single sign, drawn at the number's size.
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    @Override
    public void setUnitsType(UnitsType unitsType) {
        mUnitsType = unitsType != null ? unitsType : UnitsType.DEFAULT;
    }

    @Nullable
    @Override
    public CharSequence format(Number value) {
        return format(value, null);
    }

    @Nullable
    @Override
    public CharSequence format(Number kelvin, CharSequenceDecorator charSequenceDecorator) {
        if (kelvin == null) {
            return null;
        }
        // Worked example: 300 K gives 26.85 °C, which rounds to "27°C", or 80.33 °F, which rounds
        // to "80°F".
        final double degrees = mUnitsType == UnitsType.METRIC
                ? UnitsConversionUtils.kelvinToCelsiusDegrees(kelvin.doubleValue())
                : UnitsConversionUtils.kelvinToFahrenheitDegrees(kelvin.doubleValue());
        // Math.round of a double returns a long, which suits %d; the default locale decides the
        // digits.
        final CharSequence text = String.format(Locale.getDefault(), "%d", Math.round(degrees)) + getUnit();
        return charSequenceDecorator != null ? charSequenceDecorator.decorate(text) : text;
    }

    @Override
    public CharSequence getUnit() {
        return mUnitsType == UnitsType.METRIC ? "\u00B0C" : "\u00B0F";
    }

    @Nullable
    @Override
    public CharSequence formatPlural(Number value, CharSequenceDecorator charSequenceDecorator) {
        // Temperatures have no plural form, so this always gives null.
        return null;
    }
}
