/*
 * Divides metres by the metres in one centimetre to show centimetres, and multiplies to store them
 * back; e.g. 1.5 m / 0.01 gives 150 cm.
 */
package com.tellalio.android.argus.utils.units_converts;

/**
 * Metres to centimetres.
 */
public class CentimeterUnitsConverter implements UnitsConverter<Double> {

    private static final double METERS_IN_CENTIMETER = 0.01;

    @Override
    public double convertFromSIUnits(double value) {
        return value / METERS_IN_CENTIMETER;
    }

    @Override
    public double convertToSIUnits(double value) {
        return value * METERS_IN_CENTIMETER;
    }

    @Override
    public CharSequence unitAbbreviation() {
        return "cm";
    }
}
