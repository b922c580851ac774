/*
 * Rounds beats per minute to the nearest integer and appends " bpm". The trailing three characters
 * are drawn at the relative units height.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;

import java.util.Locale;

public class HeartRateFormatter implements NumberFormatter {
    private float mRelativeUnitsHeight = SUGGESTED_RELATIVE_UNITS_HEIGHT;

    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        // Clamps the value to the range 0.1 to 1.
        mRelativeUnitsHeight = Math.max(0.1f, Math.min(1f, suggestedRelativeUnitsHeight));
    }

    @Override
    public CharSequence format(Number beatsPerMinute) {
        return format(beatsPerMinute, null);
    }

    @Override
    public CharSequence format(Number beatsPerMinute, CharSequenceDecorator charSequenceDecorator) {
        SpannableString rv = null;
        if (beatsPerMinute != null) {
            // Math.round on a double returns a long, which is cast to int: 72.5 gives 73 and 72.4
            // gives 72.
            CharSequence bpm = String.format(Locale.getDefault(), "%d bpm", (int) Math.round(beatsPerMinute.doubleValue()));
            if (charSequenceDecorator != null) {
                bpm = charSequenceDecorator.decorate(bpm);
            }
            rv = new SpannableString(bpm);
            // Shrinks the last three characters, i.e. the unit. This holds as long as the
            // decorator keeps its length, as upper-casing to "BPM" does.
            rv.setSpan(new RelativeSizeSpan(mRelativeUnitsHeight), bpm.length() - 3, bpm.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return rv;
    }

    @Override
    public CharSequence getUnit() {
        return "bpm";
    }

    @Nullable
    @Override
    public CharSequence formatPlural(Number value, CharSequenceDecorator charSequenceDecorator) {
        return null;
    }

}
