package com.tellalio.android.argus.tracking.steps.interfaces;

/**
 * Interface for the step counter implementations. this is done because some devices uses smotion
 * for steps and some uses the sensors.
 */
public interface StepCounterInterface {

    public interface OnStepCounterInterfaceChangedListener {
        /**
         * timestamp is in epoch milliseconds; stepsSum is the implementation's running total, not
         * a delta since the last call.
         */
        void onStepCounterInterfaceChanged(StepCounterInterface stepCounterInterface, long timestamp, long stepsSum);
    }

    /**
     * Start the step counter and set as the change listener
     *
     * @param listener the listener to be called on steps change
     */
    void start(OnStepCounterInterfaceChangedListener listener);

    void stop();

    /**
     * Asks for a prompt callback with the current total instead of waiting for the next change.
     */
    void forceTrigger();

    String getName();
}
