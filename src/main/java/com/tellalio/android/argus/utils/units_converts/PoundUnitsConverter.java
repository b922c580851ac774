/*
 * Divides kilograms by 0.45359237, the kilograms in one pound, and multiplies to convert back;
 * e.g. 70 kg shows as about 154.32 lb.
 */
package com.tellalio.android.argus.utils.units_converts;

/**
 * Kilograms to pounds.
 */
public class PoundUnitsConverter implements UnitsConverter<Double> {

    private static final double KILOGRAMS_IN_POUND = 0.45359237;

    @Override
    public double convertFromSIUnits(double value) {
        return value / KILOGRAMS_IN_POUND;
    }

    @Override
    public double convertToSIUnits(double value) {
        return value * KILOGRAMS_IN_POUND;
    }

    @Override
    public CharSequence unitAbbreviation() {
        return "lb";
    }
}
