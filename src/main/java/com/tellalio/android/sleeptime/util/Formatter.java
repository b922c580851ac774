/*
 * Turns a millisecond timestamp into text with one of several fixed SimpleDateFormat patterns,
 * chosen by an int constant. Each branch first sets its formatter to the current default zone from
 * Calendar, so the output follows the zone in effect at call time rather than at class load. All
 * the formatters are static instances shared by every caller. An unmatched constant falls back to
 * the ISO pattern.
 */
package com.tellalio.android.sleeptime.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Formatter {
    /**
     * The switch matches these constants by exact value, not as bit flags. FORMAT_TIME |
     * FORMAT_DATE_LONG gives 12, which matches no case and produces ISO output.
     */
    public static final int FORMAT_DURATION = 0;
    public static final int FORMAT_TIME_AMPM = 2;
    public static final int FORMAT_TIME = 4;
    public static final int FORMAT_DATE_LONG = 8;
    public static final int FORMAT_DATE_SHORT = 16;
    public static final int FORMAT_MONTH = 32;
    public static final int FORMAT_ISO = 64;
    public static final int FORMAT_TIME_MIN = 128;
    public static final int FORMAT_TIME_SEC = 256;

    /**
     * The duration and time patterns are the same: hh is the hour on a 12-hour clock (01 to 12),
     * with no AM/PM marker.
     */
    private static SimpleDateFormat durationFormatter = new SimpleDateFormat("hh:mm");
    private static SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm");
    private static SimpleDateFormat timeFormatterAmpm = new SimpleDateFormat("hh:mm a");
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy");
    private static SimpleDateFormat dateFormatterShort = new SimpleDateFormat("E dd");
    /**
     * A year field of three letters prints the full year number.
     */
    private static SimpleDateFormat dateMonthFormatter = new SimpleDateFormat("MMM yyy");
    /**
     * Includes milliseconds and a numeric zone offset such as +0100.
     */
    private static SimpleDateFormat isoFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    /**
     * m is the minute within the hour, unpadded, with min as literal text. In a zone with a
     * whole-hour offset, 125000 ms prints 2min, and the seconds pattern below prints 05s.
     */
    private static SimpleDateFormat timeFormatterMinutes = new SimpleDateFormat("m'min'");
    private static SimpleDateFormat timeFormatterSeconds = new SimpleDateFormat("ss's'");

    public static String format(long timestamp, int format) {
        switch (format) {
            case FORMAT_DURATION:
                durationFormatter.setTimeZone(Calendar.getInstance().getTimeZone());
                return durationFormatter.format(timestamp);
            case FORMAT_TIME_AMPM:
                timeFormatterAmpm.setTimeZone(Calendar.getInstance().getTimeZone());
                return timeFormatterAmpm.format(timestamp);
            case FORMAT_TIME:
                timeFormatter.setTimeZone(Calendar.getInstance().getTimeZone());
                return timeFormatter.format(timestamp);
            case FORMAT_DATE_LONG:
                dateFormatter.setTimeZone(Calendar.getInstance().getTimeZone());
                return dateFormatter.format(timestamp);
            case FORMAT_DATE_SHORT:
                dateFormatterShort.setTimeZone(Calendar.getInstance().getTimeZone());
                return dateFormatterShort.format(timestamp);
            case FORMAT_MONTH:
                dateMonthFormatter.setTimeZone(Calendar.getInstance().getTimeZone());
                return dateMonthFormatter.format(timestamp);
            case FORMAT_ISO:
                isoFormatter.setTimeZone(Calendar.getInstance().getTimeZone());
                return isoFormatter.format(timestamp);
            case FORMAT_TIME_MIN:
                timeFormatterMinutes.setTimeZone(Calendar.getInstance().getTimeZone());
                return timeFormatterMinutes.format(timestamp);
            case FORMAT_TIME_SEC:
                timeFormatterSeconds.setTimeZone(Calendar.getInstance().getTimeZone());
                return timeFormatterSeconds.format(timestamp);
        }

        // Reached only for a value that matches none of the constants.
        isoFormatter.setTimeZone(Calendar.getInstance().getTimeZone());
        return isoFormatter.format(timestamp);
    }
}
