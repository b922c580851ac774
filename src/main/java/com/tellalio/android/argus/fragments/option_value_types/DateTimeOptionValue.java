/*
 * Holds a date/time option whose value is a java.util.Date, plus optional minimum and maximum
 * dates, a fallback default date, a display mode and a time zone. The value and the shared fields
 * are kept by OptionValue. This class does not override equals or hashCode, so only the base
 * fields take part in comparison.
 */
package com.tellalio.android.argus.fragments.option_value_types;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeOptionValue extends OptionValue {
    /**
     * setMode keeps only 1 and 2 as given and stores every other number as MODE_DATETIME.
     */
    public static final int MODE_TIME = 1, MODE_DATE = 2, MODE_DATETIME = 3;

    private Date mMinDateValue;
    private Date mMaxDateValue;
    private Date mDefaultDate;
    private int mMode;
    private TimeZone mTimeZone;

    public DateTimeOptionValue(int valueType, boolean enabled, boolean optional, CharSequence name, Date value, Date defaultDate, Date minDateValue, Date maxDateValue) {
        super(valueType, enabled, optional, name, value);

        mDefaultDate = defaultDate;
        mMinDateValue = minDateValue;
        mMaxDateValue = maxDateValue;

        // The mode starts as MODE_DATETIME, and mTimeZone stays null until setTimeZone is called.
        mMode = MODE_DATETIME;
    }

    @Override
    public Date getValue() {
        return (Date)super.getValue();
    }

    public void setValue(Date value) {
        super.setValue(value);
    }

    @Override
    public void setValue(Object value) {
        setValue((Date)value);
    }

    public void setMode(int mode) {
        // For example, 1 stays MODE_TIME and 2 stays MODE_DATE, while 0, -5, 3 or 7 all become
        // MODE_DATETIME.
        mMode = (mode <= 0 || mode >= MODE_DATETIME) ? MODE_DATETIME : mode;
    }

    public int getMode() {
        return mMode;
    }

    public void setTimeZone(TimeZone timeZone) {
        // A null argument selects the time zone of a calendar for the default locale, so after any
        // call getTimeZone is non-null.
        mTimeZone = timeZone == null ? GregorianCalendar.getInstance(Locale.getDefault()).getTimeZone() : timeZone;
    }

    public TimeZone getTimeZone() {
        return mTimeZone;
    }

    public Date getMinDateValue() {
        return mMinDateValue;
    }

    public Date getMaxDateValue() {
        return mMaxDateValue;
    }

    public void setMinDateValue(Date minDateValue) {
        mMinDateValue = minDateValue;
    }

    public void setMaxDateValue(Date maxDateValue) {
        mMaxDateValue = maxDateValue;
    }

    @NonNull
    public Date getDefaultDate() {
        // With no default set, each call returns a new Date for the current moment, so two calls
        // can return different instants.
        return mDefaultDate != null ? mDefaultDate : new Date();
    }

    public void setDefaultDate(Date defaultDate) {
        mDefaultDate = defaultDate;
    }
}
