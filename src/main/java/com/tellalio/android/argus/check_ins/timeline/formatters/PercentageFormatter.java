/*
 * Formats a value on a 0 to 100 scale as a number with a fixed number of decimals followed by "%".
 * The number of decimals is set at construction.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;

import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;

import junit.framework.Assert;

public class PercentageFormatter implements NumberFormatter {
    private final int mNumberOfDigits;
    private float mRelativeUnitsHeight;

    public PercentageFormatter() {
        this(0);
    }

    public PercentageFormatter(int numberOfDecimalDigits) {
        // A negative count fails the junit assertion and throws AssertionFailedError.
        Assert.assertTrue(numberOfDecimalDigits >= 0);
        mRelativeUnitsHeight = SUGGESTED_RELATIVE_UNITS_HEIGHT;
        mNumberOfDigits = numberOfDecimalDigits;
    }

    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        mRelativeUnitsHeight = Math.max(0.1f, Math.min(1f, suggestedRelativeUnitsHeight));
    }

    @Override
    public CharSequence format(Number percentagesInRangeFrom0To100) {
        return format(percentagesInRangeFrom0To100, null);
    }

    @Override
    public CharSequence format(Number percentagesInRangeFrom0To100, CharSequenceDecorator charSequenceDecorator) {
        CharSequence rv = null;
        if (percentagesInRangeFrom0To100 != null) {
            // Builds a pattern such as "%,.0f", with grouping separators and the chosen number of
            // decimals.
            String format = "%,." + mNumberOfDigits + "f";
            // No locale is passed, so grouping and the decimal mark follow the default locale.
            // Rounding is half-up: 42.5 with 0 decimals gives "43%", and 1234.56 with 1 decimal
            // gives "1,234.6%" in a US locale.
            rv = String.format(format, percentagesInRangeFrom0To100.doubleValue()) + getUnit();
        }
        return rv;
    }

    @Override
    public CharSequence getUnit() {
        return "%";
    }

    @Nullable
    @Override
    public CharSequence formatPlural(Number value, CharSequenceDecorator charSequenceDecorator) {
        return null;
    }

}
