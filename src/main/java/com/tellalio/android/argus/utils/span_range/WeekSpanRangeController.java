package com.tellalio.android.argus.utils.span_range;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Steps through weeks, starting on the locale's first day of the week.
 */
public class WeekSpanRangeController extends TimeSpanRangeController {

    @Override
    protected void truncateToPeriodStart(Calendar calendar) {
        truncateToDayStart(calendar);
        // Walks back at most six days. For example, a Wednesday with Monday first takes two steps.
        while (calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek()) {
            // Adding to DAY_OF_MONTH rolls over month and year boundaries.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
    }

    @Override
    protected int getPeriodField() {
        return Calendar.WEEK_OF_YEAR;
    }

    @Override
    protected String getFormatPattern() {
        return "MMM d";
    }

    /**
     * @return first and last day of the week, e.g. "Mar 2 - Mar 8".
     */
    @Override
    public String formatSpanRange(TimeSpanRange spanRange) {
        final SimpleDateFormat format = new SimpleDateFormat(getFormatPattern(), Locale.getDefault());
        return format.format(new Date(spanRange.getFromTimestamp())) + " - "
                + format.format(new Date(spanRange.getToTimestamp() - 1));
    }
}
