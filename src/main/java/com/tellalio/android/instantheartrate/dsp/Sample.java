package com.tellalio.android.instantheartrate.dsp;

/**
 * a single timed value of heart beat data.
 */
public class Sample {
    /**
     * time (index)
     */
    public long t = 0;
    /**
     * value
     */
    public double v = 0.0;
}
