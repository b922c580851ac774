package com.tellalio.android.argus.utils.datetime;

import android.text.format.DateUtils;

/**
 * Tells how long ago (or in how long) a moment is, in words of the device's language.
 */
public final class DateDifference {

    private static final DateDifference INSTANCE = new DateDifference();

    private DateDifference() {
    }

    public static DateDifference getInstance() {
        return INSTANCE;
    }

    /**
     * @return e.g. "5 minutes ago", "2 days ago".
     */
    public String getLocalizedDifferenceFromNow(long timestamp) {
        // Differences are worded in minutes at least, never seconds. Future timestamps read as "in
        // …".
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
