/*
 * Shows a number of seconds as hours and minutes, dropping the seconds. It prints "Nh MMmin" when
 * there is at least one hour and "MMmin" otherwise. The unit letters are drawn at the relative
 * units height, and the decorator runs before the spans are set.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;

import java.util.Locale;

public class HourAndMinutesDurationFormatter implements TimeFormatter {
    private float mRelativeUnitsHeight = SUGGESTED_RELATIVE_UNITS_HEIGHT;

    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        // Clamps the value to the range 0.1 to 1.
        mRelativeUnitsHeight = Math.max(0.1f, Math.min(1f, suggestedRelativeUnitsHeight));
    }

    @Override
    public CharSequence format(Number durationInSeconds) {
        return format(durationInSeconds, null);
    }

    @Override
    public CharSequence format(Number durationInSeconds, CharSequenceDecorator charSequenceDecorator) {
        SpannableString ss = null;
        if (durationInSeconds != null) {
            // Example: 3725 s gives minutes 62 and hours 1; minutes then becomes 2, so the result
            // is "1h 02min". 45 s gives "00min".
            int minutes = durationInSeconds.intValue() / 60;
            int hours = minutes / 60;
            minutes %= 60;
            CharSequence rv;
            if (hours > 0) {
                rv = String.format(Locale.US, "%dh %02dmin", hours, minutes);
            }
            else {
                rv = String.format(Locale.US, "%02dmin", minutes);
            }
            if (charSequenceDecorator != null) {
                rv = charSequenceDecorator.decorate(rv);
            }
            ss = new SpannableString(rv);
            // The last three characters are "min" in both patterns.
            ss.setSpan(new RelativeSizeSpan(mRelativeUnitsHeight), rv.length() - 3, rv.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            if (hours > 0) {
                // For "1h 02min" (length 8) this covers indexes 1 to 2, i.e. "h ". The tail after
                // the hours is always seven characters because minutes are padded to two digits.
                ss.setSpan(new RelativeSizeSpan(mRelativeUnitsHeight), rv.length() - 7, rv.length() - 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        return ss;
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
