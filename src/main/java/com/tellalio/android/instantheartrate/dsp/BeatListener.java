package com.tellalio.android.instantheartrate.dsp;

import android.hardware.Camera;

/**
 * Callback for listening to the various events that indicate the beats values.
 */
public interface BeatListener {
    /**
     * on video api error.
     *
     * @param e    exception.
     * @param info extended info.
     */
    void onCameraError(Exception e, Camera.Parameters info);

    /**
     * on heart beat start.
     */
    void onHBStart();

    /**
     * on heart beat stop.
     */
    void onHBStop();

    /**
     * listener callback for the case when 'beat' wave  was found.
     *
     * @param lastRR last heart beat measurement
     * @param bpm    beats per minute
     */
    void onBeat(int lastRR, int bpm);

    /**
     * listener for on valid rr update.
     *
     * @param timestamp sample timestamp
     * @param rr        RR interval
     */
    void onValidRR(long timestamp, int rr);

    /**
     * listener for on validated rr update.
     *
     * @param timestamp sample timestamp
     * @param rr        RR interval
     */
    void onValidatedRR(long timestamp, int rr);

    /**
     * listener for on sample update.
     *
     * @param timestampMs absolute time
     * @param samplesCount samples count
     * @param valIn    value in
     * @param valOut   value out
     */
    void onSample(long timestampMs, long samplesCount, float valIn, float valOut);

}
