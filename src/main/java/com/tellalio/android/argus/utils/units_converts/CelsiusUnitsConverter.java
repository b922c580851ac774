/*
 * Delegates both directions to UnitsConversionUtils, turning stored kelvin into degrees Celsius
 * for display and back again, and gives the Celsius abbreviation for labels.
 */
package com.tellalio.android.argus.utils.units_converts;

import com.tellalio.android.argus.utils.UnitsConversionUtils;

/**
 * Kelvin to degrees Celsius.
 */
public class CelsiusUnitsConverter implements UnitsConverter<Double> {

    @Override
    public double convertFromSIUnits(double value) {
        return UnitsConversionUtils.kelvinToCelsiusDegrees(value);
    }

    @Override
    public double convertToSIUnits(double value) {
        return UnitsConversionUtils.celsiusToKelvinDegrees(value);
    }

    @Override
    public CharSequence unitAbbreviation() {
        return "\u00b0C";
    }
}
