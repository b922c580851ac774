/*
 * Formats a value as its integer part, with no unit and no plural form.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;

import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;

public class IntegerFormatter implements NumberFormatter {
    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        // Do nothing
    }

    @Override
    public CharSequence format(Number value) {
        return format(value, null);
    }

    @Override
    public CharSequence format(Number value, CharSequenceDecorator charSequenceDecorator) {
        // intValue truncates toward zero: 12.9 gives "12" and -3.7 gives "-3".
        return value != null ? String.valueOf(value.intValue()) : null;
    }

    @Override
    public CharSequence getUnit() {
        return "";
    }

    @Nullable
    @Override
    public CharSequence formatPlural(Number value, CharSequenceDecorator charSequenceDecorator) {
        return null;
    }
}
