/*
 * Divides metres by 0.3048, the metres in one foot, and multiplies to convert back; e.g. 3 m shows
 * as about 9.84 ft.
 */
package com.tellalio.android.argus.utils.units_converts;

/**
 * Metres to feet.
 */
public class FeetUnitsConverter implements UnitsConverter<Double> {

    private static final double METERS_IN_FOOT = 0.3048;

    @Override
    public double convertFromSIUnits(double value) {
        return value / METERS_IN_FOOT;
    }

    @Override
    public double convertToSIUnits(double value) {
        return value * METERS_IN_FOOT;
    }

    @Override
    public CharSequence unitAbbreviation() {
        return "ft";
    }
}
