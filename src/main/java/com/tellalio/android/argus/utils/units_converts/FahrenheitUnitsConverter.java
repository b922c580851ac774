/*
 * Delegates both directions to UnitsConversionUtils, turning stored kelvin into degrees Fahrenheit
 * for display and back again, and gives the Fahrenheit abbreviation for labels.
 */
package com.tellalio.android.argus.utils.units_converts;

import com.tellalio.android.argus.utils.UnitsConversionUtils;

/**
 * Kelvin to degrees Fahrenheit.
 */
public class FahrenheitUnitsConverter implements UnitsConverter<Double> {

    @Override
    public double convertFromSIUnits(double value) {
        return UnitsConversionUtils.kelvinToFahrenheitDegrees(value);
    }

    @Override
    public double convertToSIUnits(double value) {
        return UnitsConversionUtils.fahrenheitToKelvinDegrees(value);
    }

    @Override
    public CharSequence unitAbbreviation() {
        return "\u00b0F";
    }
}
