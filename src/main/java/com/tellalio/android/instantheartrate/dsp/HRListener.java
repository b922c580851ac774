package com.tellalio.android.instantheartrate.dsp;

/**
 * Callback for listening to the various events that indicate the HR values.
 */
public interface HRListener {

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
     * Callback to indicate that a new HR count is available.
     *
     * @param bpm     beats per minute
     * @param beatNum sample number
     * @param nop     additional value
     */
    void onHRUpdate(int bpm, int beatNum, int nop);

}
