/*
 * Formats a number of seconds as hours and minutes through a printf pattern that takes two ints.
 * The default pattern is "%02d:%02dh". The last character of the result is drawn at the relative
 * units height.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;

import java.util.Locale;

public class HoursDurationFormatter implements TimeFormatter {
    private float mRelativeUnitsHeight = SUGGESTED_RELATIVE_UNITS_HEIGHT;
    /**
     * Takes hours first and then minutes, each padded to two digits.
     */
    private static final String DEFAULT_TIME_FORMAT = "%02d:%02dh";

    private final String mTimeFormat;

    public HoursDurationFormatter() {
        this(DEFAULT_TIME_FORMAT);
    }

    public HoursDurationFormatter(String timeFormat) {
        // Any supplied pattern must accept hours and then minutes as ints. Its final character is
        // shrunk whatever it is.
        mTimeFormat = timeFormat;
    }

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
            int minutes = durationInSeconds.intValue() / 60;
            int hours = minutes / 60;
            minutes %= 60;
            // Example: 5400 s gives minutes 90 and hours 1; minutes then becomes 30, so the result
            // is "01:30h". Hours are not capped, so 360000 s gives "100:00h".
            CharSequence hoursInDecimalView = String.format(Locale.US, mTimeFormat, hours, minutes);
            if (charSequenceDecorator != null) {
                hoursInDecimalView = charSequenceDecorator.decorate(hoursInDecimalView);
            }
            ss = new SpannableString(hoursInDecimalView);
            // Only the final character is shrunk, which is the "h" under the default pattern.
            ss.setSpan(new RelativeSizeSpan(mRelativeUnitsHeight), ss.length() - 1, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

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
