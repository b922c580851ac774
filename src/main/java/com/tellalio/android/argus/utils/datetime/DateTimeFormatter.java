package com.tellalio.android.argus.utils.datetime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class for formatting dates in application style. Style formatting is based on local device settings.
 */
public class DateTimeFormatter {
    /**
     * The pattern is fixed from the default locale when the class loads, so a locale change at
     * runtime is not picked up. SimpleDateFormat is not thread-safe and this instance is shared.
     */
    private static final SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

    /**
     * Format date in application style.
     * @param date
     *         date should be formatted.
     * @return formatted date into string {@link String}
     */
    public static String format(Date date) {
        return formatter.format(date);
    }
}
