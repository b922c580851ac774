/*
 * Step counter with no sensor behind it: start only stores the listener, stop does nothing, and
 * forceTrigger reports a total of zero steps stamped with the current wall-clock time.
 */
package com.tellalio.android.argus.tracking.steps.interfaces;

/**
 * An empty step counter, for devices that does not support step counting
 */
public class EmptyStepCounter implements StepCounterInterface {

    private OnStepCounterInterfaceChangedListener listener;

    @Override
    public void start(OnStepCounterInterfaceChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void stop() {

    }

    @Override
    public void forceTrigger() {
        if (listener != null) {
            listener.onStepCounterInterfaceChanged(this, System.currentTimeMillis(), 0);
        }
    }

    @Override
    public String getName() {
        return "Empty";
    }

}
