/*
 * Accumulates the percents added to one time bucket as a running sum and count. getPercent returns
 * the sum, while getMeanPercent divides it by the count and gives 0 when nothing was added.
 */
package com.tellalio.android.argus.view.charts.sleeptime;

import com.tellalio.android.argus.view.charts.Timestamp;

public class SleepTimeMeasurement extends Timestamp {
    private float percent;
    private int amount;

    public float getPercent() {
        return percent;
    }

    public void addMeasurement(float percent) {
        amount++;
        this.percent += percent;
    }

    public float getMeanPercent() {
        return amount == 0 ? 0 : percent / amount;
    }

    public int getAmount() {
        return amount;
    }
}
