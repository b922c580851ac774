/*
 * Divides metres by 1609.344, the metres in one mile, and multiplies to convert back; e.g. 5000 m
 * shows as about 3.11 mi.
 */
package com.tellalio.android.argus.utils.units_converts;

/**
 * Metres to miles.
 */
public class MileUnitsConverter implements UnitsConverter<Double> {

    private static final double METERS_IN_MILE = 1609.344;

    @Override
    public double convertFromSIUnits(double value) {
        return value / METERS_IN_MILE;
    }

    @Override
    public double convertToSIUnits(double value) {
        return value * METERS_IN_MILE;
    }

    @Override
    public CharSequence unitAbbreviation() {
        return "mi";
    }
}
