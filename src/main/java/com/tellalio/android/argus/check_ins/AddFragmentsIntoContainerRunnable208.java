/*
 * Wraps a CheckInDetailsFragment in a Runnable whose run calls the fragment's
 * _lambda$addFragmentsIntoContainer$208, so that step can be handed to anything that accepts a
 * Runnable and executed later.
 */
package com.tellalio.android.argus.check_ins;

final class AddFragmentsIntoContainerRunnable208 implements java.lang.Runnable {
    private final CheckInDetailsFragment fragment;

    private AddFragmentsIntoContainerRunnable208(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static java.lang.Runnable get$Lambda(final CheckInDetailsFragment fragment) {
        return new AddFragmentsIntoContainerRunnable208(fragment);
    }

    @Override
    public void run() {
        // Runs on whichever thread invokes run, and the fragment reference is held until then.
        this.fragment._lambda$addFragmentsIntoContainer$208();
    }

    public static java.lang.Runnable lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new AddFragmentsIntoContainerRunnable208(fragment);
    }
}
