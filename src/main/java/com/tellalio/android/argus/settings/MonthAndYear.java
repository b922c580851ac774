package com.tellalio.android.argus.settings;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Represents a specific month and year.
 *
 * This value is comparable and marshallable to and from an activity intent.
 */
public final class MonthAndYear implements Comparable<MonthAndYear>, Serializable
{
    /**
     * The key used to for the month value when this object is serialized to an
     * intent.
     */
    private static final String MONTH_KEY = "month";

    /** The key used for the year value when this object is serialized. */
    private static final String YEAR_KEY = "year";

    /** The format used to display a value to the user. */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    /** The month, represented by it's integer (zero-based) offset in that year. **/
    private final int month;

    /** The year. */
    private final int year;


    /**
     * The month and year are read in the device's default time zone, so the same instant can fall
     * in different months on different devices.
     */
    public MonthAndYear (long milli)
    {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date(milli));

        // The month is zero-based, as in Calendar. For example, March is stored as 2.
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
    }

    public static MonthAndYear now()
    {
        // Only the month and year are kept. The rest of the current instant is dropped.
        return new MonthAndYear(new Date().getTime());
    }

    /**
     * Initializes a new instance of this object with the specified property values.
     * @param month the zero-based value of the month.
     *              E.g. January=0 February=1 etc.
     * @param year the year
     */
    public MonthAndYear(int month, int year){
        this.month = month;
        this.year = year;
    }

    /**
     * Returns the month, represented by it's integer (zero-based) offset in that year.
     */
    public int getMonth(){
        return this.month;
    }

    /** Returns the year as an integer. */
    public int getYear(){
        return this.year;
    }

    /**
     * Converts this object to an intent which implies the specific property values
     * of this object.
     */
    public Intent toIntent(){
        Intent i = new Intent();
        i.putExtra(MONTH_KEY, this.month);
        i.putExtra(YEAR_KEY, this.year);
        return i;
    }

    /**
     * Creates an instance of this object from the specified intent.
     */
    @Nullable
    public static MonthAndYear fromIntent(Intent intent){

        if (intent == null || !intent.hasExtra(MONTH_KEY) || !intent.hasExtra(YEAR_KEY))
            return null;

        // Both keys were checked above, so getExtras() is not null here.
        int month = intent.getExtras().getInt(MONTH_KEY);
        int year = intent.getExtras().getInt(YEAR_KEY);
        return new MonthAndYear(month, year);
    }

    /**
     * Returns a string representation of this object.
     */
    public String toFormattedString(){
        // The day of month is set to the 1st, so setting a shorter month cannot roll over
        // into the next month when the date is formatted.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, this.month);
        calendar.set(Calendar.YEAR, this.year);

        // This shared SimpleDateFormat is not thread-safe, so it should only be used from one
        // thread at a time.
        return DATE_FORMAT.format(calendar.getTime());
    }

    @Override
    public int compareTo(@NonNull MonthAndYear another) {

        // Year is compared first and month only breaks ties, which gives chronological order.
        int yearDiff = Integer.valueOf(getYear()).compareTo(another.getYear());

        if (yearDiff == 0)
        {
            return Integer.valueOf(getMonth()).compareTo(another.getMonth());
        }
        else{
            return yearDiff;
        }
    }

    @Override public String toString() {
        return String.format("MonthAndYear{month=%d, year=%d}", month, year);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MonthAndYear)) return false;

        MonthAndYear that = (MonthAndYear) o;

        if (month != that.month) return false;
        if (year != that.year) return false;

        return true;
    }

    @Override public int hashCode() {
        int result = month;
        // This is consistent with equals, since both use only the month and the year.
        result = 31 * result + year;
        return result;
    }

    @Nullable
    public static MonthAndYear latest(@NonNull List<MonthAndYear> items) {

        // A null list fails here with an assertion error instead of returning null.
        Assert.assertNotNull("items", items);

        if (items.isEmpty())
        {
            return null;
        }

        // The list is sorted on a copy so the caller's list keeps its order. Duplicates are
        // allowed, and the last one after sorting is returned.
        List<MonthAndYear> copy = new ArrayList<MonthAndYear>(items);
        Collections.sort(copy);

        return copy.get(copy.size() - 1);
    }
}
