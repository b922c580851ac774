package com.tellalio.android.argus.utils.datetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import org.joda.time.DateTimeZone;

import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time-zone helpers. A "timestamp in days" is the number of the local calendar day since
 * 1970-01-01 in a given time zone.
 */
public final class DateUtils {

    public static final int SECONDS_IN_MINUTE = 60;
    public static final int MINUTES_IN_HOUR = 60;
    public static final int HOURS_IN_DAY = 24;
    public static final int MINUTES_IN_DAY = MINUTES_IN_HOUR * HOURS_IN_DAY;

    private static final long MILLISECONDS_IN_HOUR = 3600000L;
    /**
     * 86 400 000 ms. Day numbers divide by this after the zone offset is added, so each local date
     * still maps to one number on a 23- or 25-hour daylight-saving day.
     */
    private static final long MILLISECONDS_IN_DAY = MILLISECONDS_IN_HOUR * HOURS_IN_DAY;

    /**
     * Keys of the time-zone maps (see getTimeZoneValue).
     */
    private static final String TIME_ZONE_NAME = "name";
    private static final String TIME_ZONE_SECONDS = "seconds";

    private static final String PREFERENCES_NAME = "DateUtils";
    private static final String NE_LOG_DATE_KEY = "ne_log_date";

    private DateUtils() {
    }

    //region days

    /**
     * @param timeZone the zone, or null for the default one.
     */
    public static long countTimestampInDaysFromTimestampInMilliseconds(long timestamp, DateTimeZone timeZone) {
        final DateTimeZone zone = timeZone != null ? timeZone : DateTimeZone.getDefault();
        // The offset is added before dividing, so the day is the local one: 23:00 UTC on
        // 1970-01-01 in a +02:00 zone is 01:00 on the 2nd, which is day 1. floorDiv, unlike /,
        // rounds down before the epoch, so -1 ms in UTC is day -1, not 0.
        return Math.floorDiv(timestamp + zone.getOffset(timestamp), MILLISECONDS_IN_DAY);
    }

    /**
     * @param timeZone the zone, or null for the default one.
     */
    public static long countTimestampInDaysFromTimestampInMilliseconds(long timestamp, TimeZone timeZone) {
        final TimeZone zone = timeZone != null ? timeZone : TimeZone.getDefault();
        // Same rule as the Joda overload. The offset includes any daylight saving in force at that
        // instant.
        return Math.floorDiv(timestamp + zone.getOffset(timestamp), MILLISECONDS_IN_DAY);
    }

    /**
     * @return a fixed zone for the offset in hours (e.g. 5.5).
     */
    public static DateTimeZone countDateTimeZoneFromOffset(float offsetInHours) {
        // Rounded to whole milliseconds: 5.5 gives 19 800 000 ms (+05:30) and -3.5 gives -12 600
        // 000. The zone is fixed, with no daylight saving.
        return DateTimeZone.forOffsetMillis(Math.round(offsetInHours * MILLISECONDS_IN_HOUR));
    }

    /**
     * @return offset of the default zone at the timestamp, in hours.
     */
    public static float getTimezoneOffset(long timestamp) {
        // Includes any daylight saving in force at that instant; a +05:30 zone gives 5.5.
        return TimeZone.getDefault().getOffset(timestamp) / (float) MILLISECONDS_IN_HOUR;
    }

    /**
     * @return a fixed zone for the check-in's offset.
     */
    public static TimeZone establishTimeZone(ICheckIn checkIn) {
        // Hours are rounded to whole minutes: -3.5 gives -210, written "GMT-03:30". The sign is
        // written apart from the absolute value because / and % on a negative value would give
        // negative hours and minutes.
        final int offsetInMinutes = Math.round(checkIn.getTimeZone() * MINUTES_IN_HOUR);
        final int absolute = Math.abs(offsetInMinutes);
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offsetInMinutes < 0 ? "-" : "+", absolute / MINUTES_IN_HOUR, absolute % MINUTES_IN_HOUR));
    }

    /**
     * Midnight at the start of the day in the default zone; Calendar.getInstance uses the default
     * zone and locale.
     */
    public static Date resetFromDate(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The last millisecond of the same day, in the default zone.
     */
    public static Date resetToDate(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static Date getEndOfDay(Date date) {
        return resetToDate(date);
    }

    /**
     * @return the day of the date at the present time of day.
     */
    public static Date resetToCurrentTime(Date date) {
        // Only the date comes from the argument. Hour to millisecond come from now, and both are
        // read in the default zone.
        final Calendar now = Calendar.getInstance();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, now.get(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, now.get(Calendar.MILLISECOND));
        return calendar.getTime();
    }

    /**
     * @param unit "D" days, "W" weeks, "M" months or "Y" years.
     * @return the date moved by the amount of units.
     */
    public static Date getFromDate(Date date, String unit, int amount) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int field;

        // The unit is case-insensitive, and any other unit, such as "D", moves by days. A null
        // unit throws NullPointerException.
        switch (unit.toUpperCase(Locale.US)) {
            case "W":
                field = Calendar.WEEK_OF_YEAR;
                break;
            case "M":
                field = Calendar.MONTH;
                break;
            case "Y":
                field = Calendar.YEAR;
                break;
            default:
                field = Calendar.DAY_OF_MONTH;
                break;
        }
        // Calendar.add keeps the day within the new month, so January 31 plus one "M" gives the
        // last day of February.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addDays(Date date, int days) {
        return getFromDate(date, "D", days);
    }

    /**
     * @return the month from its first millisecond to the first millisecond of the next one.
     */
    public static TimeSpanRange forMonth(MonthAndYear monthAndYear) {
        final Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, which getInstance had filled with the present time.
        calendar.clear();
        // getMonth() is used as Calendar's zero-based month, where 0 is January.
        calendar.set(monthAndYear.getYear(), monthAndYear.getMonth(), 1);
        final long from = calendar.getTimeInMillis();
        // Adding to December rolls into January of the next year. The range is half-open, so "to"
        // belongs to the next month.
        calendar.add(Calendar.MONTH, 1);
        return new TimeSpanRange(from, calendar.getTimeInMillis());
    }

    /**
     * @param month zero-based month.
     */
    public static String getFullMonthName(Integer month) {
        // A null month throws NullPointerException on unboxing, and a value outside the array
        // throws ArrayIndexOutOfBoundsException.
        return new DateFormatSymbols(Locale.getDefault()).getMonths()[month];
    }

    //endregion

    //region formatting

    /**
     * @return an hour format ("h:mm a" or "HH:mm", as the device shows time) whose zone callers may set.
     */
    public static SimpleDateFormat getSimpleLocaleHourWithTimeZoneFormat(Context context) {
        // A new instance is made on each call, so a zone one caller sets never reaches another.
        return new SimpleDateFormat(DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", Locale.getDefault());
    }

    public static String getFormattedDateString(Date date, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static String getFormatedDateString(Date date, String format) {
        return getFormattedDateString(date, format);
    }

    public static String getFormattedDateString(Date date, String format, String timeZoneId) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return dateFormat.format(date);
    }

    /**
     * @param timeZone a time-zone map (see getTimeZoneValue); null formats in the default zone.
     */
    public static String getFormattedDateString(Date date, String format, HashMap<String, Object> timeZone) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());

        if (timeZone != null && timeZone.get(TIME_ZONE_NAME) != null) {
            // An unknown id makes TimeZone.getTimeZone return GMT.
            dateFormat.setTimeZone(TimeZone.getTimeZone(String.valueOf(timeZone.get(TIME_ZONE_NAME))));
        } else if (timeZone != null && timeZone.get(TIME_ZONE_SECONDS) instanceof Number) {
            // Reached only without a name; the name wins when both keys are present.
            final int seconds = ((Number) timeZone.get(TIME_ZONE_SECONDS)).intValue();
            // A fixed offset with no daylight saving: 19 800 seconds gives +05:30.
            dateFormat.setTimeZone(new java.util.SimpleTimeZone(seconds * 1000, "custom"));
        }
        return dateFormat.format(date);
    }

    /**
     * @return the present moment in the format, in the default zone.
     */
    public static String getFormattedForCurrentTimeZone(String format) {
        return getFormattedDateString(new Date(), format);
    }

    /**
     * @return the number in the text, read in the default locale; 0 if it isn't a number.
     */
    public static float tryParseFloat(String text) {
        try {
            // Reads the locale's decimal and grouping signs, so "1,5" is 1.5 in a German locale.
            // It stops at the first character outside the number, so "12 kg" gives 12.
            return NumberFormat.getInstance(Locale.getDefault()).parse(text.trim()).floatValue();
        } catch (ParseException | RuntimeException e) {
            // Reached when no number starts the text. A null or empty text fails both tries and
            // gives 0.
            try {
                return Float.parseFloat(text.trim());
            } catch (RuntimeException e2) {
                return 0f;
            }
        }
    }

    //endregion

    //region time-zone maps

    public static String getLocalTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    /**
     * @return the zone as a map: {"name": zone id, "seconds": present offset in seconds}.
     */
    public static HashMap<String, Object> getTimeZoneValue(String timeZoneId) {
        // A null id means the default zone, and an unknown id gives GMT.
        final TimeZone timeZone = timeZoneId != null ? TimeZone.getTimeZone(timeZoneId) : TimeZone.getDefault();
        final HashMap<String, Object> map = new HashMap<>();
        map.put(TIME_ZONE_NAME, timeZone.getID());
        // This is the offset at the moment of the call, so it changes across daylight-saving
        // switches.
        map.put(TIME_ZONE_SECONDS, timeZone.getOffset(System.currentTimeMillis()) / 1000);
        return map;
    }

    public static HashMap<String, Object> getTimeZoneNameFromID(String timeZoneId) {
        return getTimeZoneValue(timeZoneId);
    }

    /**
     * @return the offset in seconds of a time-zone map (0 if it has none).
     */
    public static Number getTimeZoneSeconds(HashMap<String, Object> timeZone) {
        final Object seconds = timeZone != null ? timeZone.get(TIME_ZONE_SECONDS) : null;
        // A missing map, a missing key or a non-number all give 0.
        return seconds instanceof Number ? (Number) seconds : Integer.valueOf(0);
    }

    /**
     * @return the local wall-clock time of the date read as if it were UTC.
     */
    public static Date convertToUTC(Date date, Context context) {
        // Shifts by the default zone's offset: 12:00 UTC in a +02:00 zone becomes 14:00 UTC, which
        // shows the local clock time when formatted in UTC.
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    //endregion

    //region workout log date

    /**
     * @return the date stored by setNELogDate, or now if none is stored.
     */
    public static Date getNELogDate(Context context) {
        // -1 marks that nothing is stored. Any negative stored value is also read as absent and
        // gives now.
        final long stored = preferences(context).getLong(NE_LOG_DATE_KEY, -1L);
        return stored >= 0 ? new Date(stored) : new Date();
    }

    public static void setNELogDate(Date date, Context context) {
        // apply() writes to disk in the background, but getNELogDate sees the new value at once.
        preferences(context).edit().putLong(NE_LOG_DATE_KEY, date.getTime()).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    //endregion
}
