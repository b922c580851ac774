/*
 * Moves a calendar to midnight on the first of its month (e.g. 17 March 2015 14:30 becomes 1 March
 * 2015 00:00), steps by MONTH and formats spans as month and year.
 */
package com.tellalio.android.argus.utils.span_range;

import java.util.Calendar;

/**
 * Steps through calendar months.
 */
public class MonthSpanRangeController extends TimeSpanRangeController {

    @Override
    protected void truncateToPeriodStart(Calendar calendar) {
        truncateToDayStart(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
    }

    @Override
    protected int getPeriodField() {
        return Calendar.MONTH;
    }

    @Override
    protected String getFormatPattern() {
        return "MMMM yyyy";
    }
}
