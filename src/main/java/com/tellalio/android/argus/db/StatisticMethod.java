package com.tellalio.android.argus.db;

/**
 * Constant names are written to parcels by Statistic, so renaming one breaks reading existing
 * data.
 */
public enum StatisticMethod {
    /**
     * Calculates the average from processed values.
     */
    AVERAGE,

    /**
     * Finds the minimum of the processed values.
     */
    MIN,

    /**
     * Finds the maximum of the processed values.
     */
    MAX,

    /**
     * Calculates the sum of the processed values.
     */
    SUM,

    /**
     * Counts the occurrences of the processed values.
     */
    COUNT
}
