/*
 * Formats a number of seconds as clock-style text: "h:mm:ss" when there are hours or full mode is
 * on, otherwise "m:ss". The decorator, if given, is applied to the finished text. It reports an
 * empty unit and returns no plural form.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;

import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;

import java.util.Locale;

public class DurationFormatter implements TimeFormatter {
    /**
     * When true, the hours field is printed even when it is zero, e.g. 65 s gives "0:01:05".
     */
    private boolean mAlwaysFull;

    public DurationFormatter() {
        this(false);
    }

    public DurationFormatter(boolean alwaysFull) {
        mAlwaysFull = alwaysFull;
    }

    public void setAlwaysFull(boolean alwaysFull) {
        this.mAlwaysFull = alwaysFull;
    }

    public boolean isAlwaysFull() {
        return mAlwaysFull;
    }

    @Override
    public void setRelativeUnitsHeight(float suggestedRelativeUnitsHeight) {
        // Do nothing
    }

    @Override
    public CharSequence format(Number durationInSeconds) {
        return format(durationInSeconds, null);
    }

    @Override
    public CharSequence format(Number durationInSeconds, CharSequenceDecorator charSequenceDecorator) {
        CharSequence rv;
        if (durationInSeconds == null) {
            rv = null;
        } else {
            // intValue drops fractional seconds. Example: 3725 s gives minutes 62 and hours 1;
            // seconds is 3725 % 60 = 5; minutes then becomes 62 % 60 = 2, so the result is
            // "1:02:05".
            int minutes = durationInSeconds.intValue() / 60;
            int hours = minutes / 60;
            int seconds = durationInSeconds.intValue() % 60;
            minutes = minutes % 60;
            if (isAlwaysFull() || hours > 0) {
                // Locale.US keeps ASCII digits whatever the device locale is.
                rv = String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
            } else {
                // Minutes are not zero-padded in this form, so 125 s gives "2:05".
                rv = String.format(Locale.US, "%d:%02d", minutes, seconds);
            }
            if (charSequenceDecorator != null) {
                rv = charSequenceDecorator.decorate(rv);
            }
        }
        return rv;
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
