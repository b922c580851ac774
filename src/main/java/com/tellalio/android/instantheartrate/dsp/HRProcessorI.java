package com.tellalio.android.instantheartrate.dsp;

/**
 * Contract for a heart rate processor: samples go in through loadSamples, processAll runs the
 * processing, and each getter exposes one stage as a Sample array, with RR and bpm updates
 * reported to the HRListener.
 */
public interface HRProcessorI {
    /**
     * set hr listener.
     *
     * @param l listener.
     */
    void setHrListener(HRListener l);

    /**
     * get intermediate result.
     * @return Sample[]
     */
    Sample[] getBpm();

    /**
     * get intermediate result.
     * @return Sample[]
     */
    Sample[] getPeaksGood();

    /**
     * get intermediate result.
     * @return Sample[]
     */
    Sample[] getPeaks();

    /**
     * get input
     * @return Sample[]
     */
    Sample[] getSamples();

    /**
     * get intermediate result.
     * @return Sample[]
     */
    Sample[] getZeroCross();

    /**
     * get intermediate result.
     * @return Sample[]
     */
    Sample[] getRR();

    /**
     * process data.
     */
    void processAll();

    /**
     * loads data for processing.
     * @param data samples to process
     */
    void loadSamples(Sample[] data);
}
