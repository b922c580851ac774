package com.tellalio.android.instantheartrate;

/**
 * Listener for heart rate measurement completion.
 */
public interface OnHeartMeasurementCompleteListener {

    /**
     * Called when heart rate measurement is completed.
     * @param instantHeartRateFragment {@link InstantHeartRateFragment} instance that
     *                                 was used to measure.
     */
    void onMeasurementComplete(InstantHeartRateFragment instantHeartRateFragment, int beatsPerMinute);
}
