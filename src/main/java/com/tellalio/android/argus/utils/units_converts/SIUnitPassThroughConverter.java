package com.tellalio.android.argus.utils.units_converts;

/**
 * Shows the SI value as it is, with the given unit abbreviation ("kg", "min", "bpm"...).
 */
public class SIUnitPassThroughConverter implements UnitsConverter<Double> {

    private final CharSequence mUnitAbbreviation;

    public SIUnitPassThroughConverter(CharSequence unitAbbreviation) {
        // Shown as given; the value itself stays in the SI unit.
        mUnitAbbreviation = unitAbbreviation;
    }

    @Override
    public double convertFromSIUnits(double value) {
        // Both directions are identity, so only the label differs from the SI value.
        return value;
    }

    @Override
    public double convertToSIUnits(double value) {
        return value;
    }

    @Override
    public CharSequence unitAbbreviation() {
        return mUnitAbbreviation;
    }
}
