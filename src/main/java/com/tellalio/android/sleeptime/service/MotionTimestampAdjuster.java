package com.tellalio.android.sleeptime.service;

/**
 * Adjusts the relative timestamp measured by {@link android.hardware.SensorEvent}
 * to real world time. The timestamp provided for each motion by the sensor is
 * given in nanoseconds since the boot of the device whereas a real world time
 * is measured in milliseconds since January 1, 1970 GMT.
 */
public class MotionTimestampAdjuster {

    /**
     * Get the real time timestamp of the specified motion measured in milliseconds since the
     * Epoch (January 1, 1970 GMT).
     * A good place to use this method is the
     * {@link android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)}
     * method which is called for every new motion event. The {@link android.hardware.SensorEvent#timestamp}
     * field contains the internal system timestamp which can be passed to this method to get the
     * corresponding real world time timestamp (calculates that time by subtracting the time difference from now).
     * @param relativeTimestamp A relative timestamp represented in nanoseconds.
     *                          This should be the {@link android.hardware.SensorEvent#timestamp} value.
     * @return The real world timestamp measured since the Epoch (January 1, 1970 GMT).
     */
    public long calculateCorrectedTimestamp(long relativeTimestamp) {
        // Nanoseconds elapsed since the event, truncated to whole milliseconds. Example: now
        // 5,000,000,000 ns and event 4,250,000,000 ns give 750 ms. An event stamped later than the
        // current reading yields a negative difference and a time after now.
        final long timeDifference = (getNanoTime() - relativeTimestamp) / 1000000;
        return getCurrentTimeMillis() - timeDifference;
    }

    /**
     * Returns {@link System#nanoTime()} on the real device. It is a separate
     * protected method so that subclasses can override it. The calculation done is
     * <code>realWorldTime = currentRealWorldTime - (currentInternalTime - internalSystemTime)</code>.
     * @return The internal system time in nanoseconds since an internal origin.
     */
    protected long getNanoTime() {
        return System.nanoTime();
    }

    /**
     * Kept overridable together with getNanoTime so both clocks can be replaced as a pair; mixing
     * a replaced clock with a real one would skew every result.
     */
    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
