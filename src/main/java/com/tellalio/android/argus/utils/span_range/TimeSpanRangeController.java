package com.tellalio.android.argus.utils.span_range;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Steps through calendar periods (weeks, months, years). It starts at the period holding the
 * present moment and can't move past it. A span goes from the start of its period to the start of
 * the next one.
 */
public abstract class TimeSpanRangeController {

    /**
     * Start of the current period.
     */
    private final Calendar mStart;

    protected TimeSpanRangeController() {
        // Default time zone and locale, so the first day of the week follows the locale.
        mStart = Calendar.getInstance();
        // An overridable call in the constructor: subclasses must not rely on their own fields
        // inside truncateToPeriodStart.
        truncateToPeriodStart(mStart);
    }

    /**
     * Moves the calendar back to the start of the period holding it.
     */
    protected abstract void truncateToPeriodStart(Calendar calendar);

    /**
     * Calendar field and amount of one period, e.g. WEEK_OF_YEAR and 1.
     */
    protected abstract int getPeriodField();

    /**
     * Date pattern used to show the span.
     */
    protected abstract String getFormatPattern();

    public TimeSpanRange getSpanRange() {
        // The end is the next period's start. For example, March gives 1 Mar 00:00 to 1 Apr 00:00.
        return new TimeSpanRange(mStart.getTimeInMillis(), periodEnd(mStart).getTimeInMillis());
    }

    public boolean hasNextSpanRange() {
        // True only once the current span has fully ended, so the span holding now has no next.
        return periodEnd(mStart).getTimeInMillis() <= System.currentTimeMillis();
    }

    public boolean hasPrevSpanRange() {
        // No lower bound: moving back is unlimited.
        return true;
    }

    public boolean moveToNextSpanRange() {
        if (!hasNextSpanRange()) {
            return false;
        }
        // Adding one period keeps the start aligned (day 1, 1 Jan, or the same weekday) at 00:00
        // local time.
        mStart.add(getPeriodField(), 1);
        return true;
    }

    public boolean moveToPrevSpanRange() {
        if (!hasPrevSpanRange()) {
            return false;
        }
        mStart.add(getPeriodField(), -1);
        return true;
    }

    /**
     * @return the span as text, e.g. "Mar 2 - Mar 8, 2015" for a week, "March 2015" for a month.
     */
    public String formatSpanRange(TimeSpanRange spanRange) {
        final SimpleDateFormat format = new SimpleDateFormat(getFormatPattern(), Locale.getDefault());
        // Shows only the start; subclasses that show both ends override this.
        return format.format(new Date(spanRange.getFromTimestamp()));
    }

    private Calendar periodEnd(Calendar start) {
        // Cloned so mStart stays unchanged.
        final Calendar end = (Calendar) start.clone();
        end.add(getPeriodField(), 1);
        return end;
    }

    protected static void truncateToDayStart(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
