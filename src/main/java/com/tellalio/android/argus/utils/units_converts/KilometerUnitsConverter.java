/*
 * Divides metres by 1000 to show kilometres and multiplies to store them back; e.g. 2500 m shows
 * as 2.5 km.
 */
package com.tellalio.android.argus.utils.units_converts;

/**
 * Metres to kilometres.
 */
public class KilometerUnitsConverter implements UnitsConverter<Double> {

    private static final double METERS_IN_KILOMETER = 1000.0;

    @Override
    public double convertFromSIUnits(double value) {
        return value / METERS_IN_KILOMETER;
    }

    @Override
    public double convertToSIUnits(double value) {
        return value * METERS_IN_KILOMETER;
    }

    @Override
    public CharSequence unitAbbreviation() {
        return "km";
    }
}
