/*
 * Divides metres by 0.0254, the metres in one inch, and multiplies to convert back; e.g. 1 m shows
 * as about 39.37 in.
 */
package com.tellalio.android.argus.utils.units_converts;

/**
 * Metres to inches.
 */
public class InchUnitsConverter implements UnitsConverter<Double> {

    private static final double METERS_IN_INCH = 0.0254;

    @Override
    public double convertFromSIUnits(double value) {
        return value / METERS_IN_INCH;
    }

    @Override
    public double convertToSIUnits(double value) {
        return value * METERS_IN_INCH;
    }

    @Override
    public CharSequence unitAbbreviation() {
        return "in";
    }
}
