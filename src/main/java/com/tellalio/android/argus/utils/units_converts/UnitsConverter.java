package com.tellalio.android.argus.utils.units_converts;

/**
 * Converts values between the SI unit the app stores (metre, kilogram, kelvin...) and the unit
 * shown to the user.
 *
 * @param <T> type of the values the converter is meant for (the methods work on doubles).
 */
public interface UnitsConverter<T> {

    /**
     * From the SI value to the shown unit.
     */
    double convertFromSIUnits(double value);

    /**
     * The inverse of convertFromSIUnits; a round trip returns the input up to rounding.
     */
    double convertToSIUnits(double value);

    CharSequence unitAbbreviation();
}
