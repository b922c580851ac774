/*
 * Formats a weight in kilograms for the user's units. Both format methods build the same "number
 * unit" text from formatNumber and getUnit. format then shrinks everything after the number with a
 * RelativeSizeSpan, while formatPlural returns the text unspanned. The units type, the precision
 * and the units height are mutable fields read at format time, so a setter affects every later
 * call on the same instance.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;
import com.tellalio.android.argus.utils.UnitsConversionUtils;

import java.util.Locale;

/**
 * Shows a weight given in kilograms as kilograms (metric) or pounds (imperial), whole or, in the
 * precise format, with one decimal: 72.46 kg gives "72 kg" / "72.5 kg", or "160 lbs" / "159.7 lbs".
 * {@link #format} adds the unit, shrunk to the relative units height; {@link #formatPlural} adds
 * it at full size.
 */
public class WeightFormatter implements UnitDependantNumberFormatter {
    /**
     * Stays DEFAULT for the no-argument constructor; setUnitsType also maps null to DEFAULT.
     */
    private UnitsType mUnitsType = UnitsType.DEFAULT;
    private boolean mPreciseFormat;
    /**
     * Starts at the interface's suggested value and is changed only through
     * setRelativeUnitsHeight.
     */
    private float mRelativeUnitsHeight = SUGGESTED_RELATIVE_UNITS_HEIGHT;

    public WeightFormatter() {
    }

    public WeightFormatter(UnitsType unitsType) {
        setUnitsType(unitsType);
    }

    public void setPreciseFormat(boolean preciseFormat) {
        mPreciseFormat = preciseFormat;
    }

    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        // Clamped to the range 0.1 to 1: 1.5 becomes 1 and 0.05 becomes 0.1.
        mRelativeUnitsHeight = Math.max(0.1f, Math.min(1f, suggestedRelativeUnitsHeight));
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    @Override
    public void setUnitsType(UnitsType unitsType) {
        mUnitsType = unitsType != null ? unitsType : UnitsType.DEFAULT;
    }

    private String formatNumber(Number kilograms) {
        // Only a non-metric units type converts the value to pounds; metric uses the kilograms as
        // given.
        final double weight = mUnitsType == UnitsType.METRIC
                ? kilograms.doubleValue()
                : UnitsConversionUtils.kilogramsToPounds(kilograms.doubleValue());
        // The precise form uses the default locale's decimal separator, so 72.46 can show as
        // "72,5". The whole form goes through Math.round and String.valueOf, with no locale
        // applied.
        return mPreciseFormat
                ? String.format(Locale.getDefault(), "%.1f", weight)
                : String.valueOf(Math.round(weight));
    }

    @Nullable
    @Override
    public CharSequence format(Number value) {
        return format(value, null);
    }

    @Nullable
    @Override
    public CharSequence format(Number kilograms, CharSequenceDecorator charSequenceDecorator) {
        if (kilograms == null) {
            return null;
        }
        final String number = formatNumber(kilograms);
        final CharSequence text = number + " " + getUnit();
        // The span offsets are computed on the undecorated text, so a decorator must keep the
        // number at the start with its length unchanged.
        final SpannableString rv = new SpannableString(charSequenceDecorator != null ? charSequenceDecorator.decorate(text) : text);
        // The span runs from the end of the number, so it covers the space and the unit;
        // INCLUSIVE_INCLUSIVE widens it over text inserted at its ends later.
        rv.setSpan(new RelativeSizeSpan(mRelativeUnitsHeight), number.length(), rv.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return rv;
    }

    @Override
    public CharSequence getUnit() {
        return mUnitsType == UnitsType.METRIC ? "kg" : "lbs";
    }

    @Nullable
    @Override
    public CharSequence formatPlural(Number kilograms, CharSequenceDecorator charSequenceDecorator) {
        // Null in gives null out, as in format.
        if (kilograms == null) {
            return null;
        }
        // Same text as format, but with no span, so the unit stays at full size.
        final CharSequence text = formatNumber(kilograms) + " " + getUnit();
        return charSequenceDecorator != null ? charSequenceDecorator.decorate(text) : text;
    }
}
