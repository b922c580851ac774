/*
 * Moves a calendar to midnight on the first day of its year (e.g. 17 March 2015 becomes 1 January
 * 2015), steps by YEAR and formats spans as the four-digit year.
 */
package com.tellalio.android.argus.utils.span_range;

import java.util.Calendar;

/**
 * Steps through calendar years.
 */
public class YearSpanRangeController extends TimeSpanRangeController {

    @Override
    protected void truncateToPeriodStart(Calendar calendar) {
        truncateToDayStart(calendar);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
    }

    @Override
    protected int getPeriodField() {
        return Calendar.YEAR;
    }

    @Override
    protected String getFormatPattern() {
        return "yyyy";
    }
}
