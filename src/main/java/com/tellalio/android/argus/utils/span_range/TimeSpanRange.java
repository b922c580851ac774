package com.tellalio.android.argus.utils.span_range;

/**
 * A time span from a timestamp (inclusive) to another one, in milliseconds.
 */
public class TimeSpanRange {

    /**
     * Boxed, so an end may be null. The controllers' spans always set both, and their end is the
     * next period's start, so it is exclusive.
     */
    private final Long mFromTimestamp;
    private final Long mToTimestamp;

    public TimeSpanRange(Long fromTimestamp, Long toTimestamp) {
        mFromTimestamp = fromTimestamp;
        mToTimestamp = toTimestamp;
    }

    public Long getFromTimestamp() {
        return mFromTimestamp;
    }

    public Long getToTimestamp() {
        return mToTimestamp;
    }
}
