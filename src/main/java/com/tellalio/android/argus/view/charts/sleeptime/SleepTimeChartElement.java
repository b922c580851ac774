package com.tellalio.android.argus.view.charts.sleeptime;

import com.tellalio.android.argus.view.charts.Timestamp;

/**
 * One point of a sleep report's chart: a time offset and an alertness share (0..1). Sorts by time.
 */
public class SleepTimeChartElement extends Timestamp implements Comparable<SleepTimeChartElement> {

    private float mPercent;

    public float getPercent() {
        return mPercent;
    }

    public void setPercent(float percent) {
        mPercent = percent;
    }

    @Override
    public int compareTo(SleepTimeChartElement another) {
        // Equal times compare as 0 whatever the percent. Long.compare avoids the overflow of
        // subtracting.
        return Long.compare(getTimestamp(), another.getTimestamp());
    }
}
