/*
 * Adapts a CheckInDetailsFragment to Runnable: run calls the fragment's _lambda$new$192 with no
 * arguments, so that work can be queued wherever a Runnable is accepted.
 */
package com.tellalio.android.argus.check_ins;

final class CheckInDetailsNewRunnable192 implements java.lang.Runnable {
    private final CheckInDetailsFragment fragment;

    private CheckInDetailsNewRunnable192(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static java.lang.Runnable get$Lambda(final CheckInDetailsFragment fragment) {
        return new CheckInDetailsNewRunnable192(fragment);
    }

    @Override
    public void run() {
        this.fragment._lambda$new$192();
    }

    /**
     * Each call builds a new wrapper around the given fragment.
     */
    public static java.lang.Runnable lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new CheckInDetailsNewRunnable192(fragment);
    }
}
