/*
 * Contract shared by the timeline number formatters: format a value with or without a decorator,
 * report a unit label, optionally give a plural form, and accept a relative size for the unit
 * text. It extends Serializable, so implementations can be serialized.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;

import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;

import java.io.Serializable;

public interface NumberFormatter extends Serializable {
    /**
     * Default size of the unit text relative to the number, used as the starting value by the
     * span-based formatters.
     */
    public static final float SUGGESTED_RELATIVE_UNITS_HEIGHT = 0.65f;

    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight);

    @Nullable
    public CharSequence format(Number value);

    @Nullable
    public CharSequence format(Number value, CharSequenceDecorator charSequenceDecorator);

    @Nullable
    public CharSequence getUnit();

    @Nullable
    public CharSequence formatPlural(Number value, CharSequenceDecorator charSequenceDecorator);
}
