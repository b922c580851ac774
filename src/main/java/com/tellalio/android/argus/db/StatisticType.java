package com.tellalio.android.argus.db;

/**
 * Constant names are persisted through Statistic parcels, so keep them stable.
 */
public enum StatisticType {
    /**
     * Uses the value directly
     */
    VALUE,

    /**
     * Groups the value by its time within the day.
     */
    TIME_OF_DAY,

    /**
     * This is the same as {@link #TIME_OF_DAY} but uses the time of day rounded to midnight.
     */
    TIME_OF_DAY_MIDNIGHT_ROUNDED
}
