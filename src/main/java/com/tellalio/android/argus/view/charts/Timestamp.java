package com.tellalio.android.argus.view.charts;

/**
 * Something placed on a chart's time axis, in milliseconds.
 */
public class Timestamp {

    /**
     * Starts at 0 until set.
     */
    private long mTimestamp;

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Moves the timestamp later by the given milliseconds.
     */
    public void addTimestamp(long milliseconds) {
        // A negative amount moves it earlier.
        mTimestamp += milliseconds;
    }
}
