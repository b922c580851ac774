package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;

/**
 * Base of the formatters of a speed given in metres per second, shown either as a speed or as a
 * pace. Subclasses give the number text and the unit; the unit, when added, is shrunk to the
 * relative units height.
 */
public abstract class SpeedFormatter implements UnitDependantNumberFormatter {
    private UnitsType mUnitsType = UnitsType.DEFAULT;
    private boolean mAddUnits;
    /**
     * This default applies until setRelativeUnitsHeight is called.
     */
    private float mRelativeUnitsHeight = SUGGESTED_RELATIVE_UNITS_HEIGHT;

    protected SpeedFormatter(boolean addUnits, UnitsType unitsType) {
        mAddUnits = addUnits;
        // Set through the setter so that a null units type becomes DEFAULT.
        setUnitsType(unitsType);
    }

    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        // Clamped to 0.1..1, so the unit is never larger than the number and never vanishes.
        // Example: 2 gives 1 and 0 gives 0.1.
        mRelativeUnitsHeight = Math.max(0.1f, Math.min(1f, suggestedRelativeUnitsHeight));
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    /**
     * A null units type means {@link UnitsType#DEFAULT}.
     */
    @Override
    public void setUnitsType(UnitsType unitsType) {
        mUnitsType = unitsType != null ? unitsType : UnitsType.DEFAULT;
    }

    public void setAddUnits(boolean addUnits) {
        mAddUnits = addUnits;
    }

    public boolean isAddingUnits() {
        return mAddUnits;
    }

    /**
     * @return the number text for a speed in metres per second
     */
    protected abstract String formatNumber(double metersPerSecond);

    @Nullable
    @Override
    public CharSequence format(Number value) {
        return format(value, null);
    }

    @Nullable
    @Override
    public CharSequence format(Number metersPerSecond, CharSequenceDecorator charSequenceDecorator) {
        if (metersPerSecond == null) {
            return null;
        }
        final String number = formatNumber(metersPerSecond.doubleValue());
        final CharSequence unit = getUnit();
        // Plain number, no span: this happens when units are not wanted or the subclass gives no
        // unit.
        if (!mAddUnits || unit == null || unit.length() == 0) {
            return charSequenceDecorator != null ? charSequenceDecorator.decorate(number) : number;
        }
        final CharSequence text = number + " " + unit;
        final SpannableString rv = new SpannableString(charSequenceDecorator != null ? charSequenceDecorator.decorate(text) : text);
        // The span starts at the number's length, so it covers the space and the unit. This holds
        // only if the decorator leaves the number at the start with its length unchanged.
        rv.setSpan(new RelativeSizeSpan(mRelativeUnitsHeight), number.length(), rv.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return rv;
    }

    @Nullable
    @Override
    public CharSequence formatPlural(Number value, CharSequenceDecorator charSequenceDecorator) {
        // Speeds have no plural form, so this always returns null.
        return null;
    }
}
