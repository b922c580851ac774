/*
 * Runnable that captures a CheckInDetailsFragment and an android.widget.Button. When run, it calls
 * the fragment's _lambda$setUpGenerateInsightReportButton$197 with that button, so work on the
 * button can be scheduled.
 */
package com.tellalio.android.argus.check_ins;

final class SetUpGenerateInsightReportButtonRunnable197 implements java.lang.Runnable {
    private final CheckInDetailsFragment fragment;
    /**
     * Fixed at construction, so a delayed run still acts on the same button object.
     */
    private final android.widget.Button button;

    private SetUpGenerateInsightReportButtonRunnable197(final CheckInDetailsFragment fragment, final android.widget.Button button) {
        this.fragment = fragment;
        this.button = button;
    }

    private static java.lang.Runnable get$Lambda(final CheckInDetailsFragment fragment, final android.widget.Button button) {
        return new SetUpGenerateInsightReportButtonRunnable197(fragment, button);
    }

    @Override
    public void run() {
        // Runs on the caller's thread, so whoever schedules it decides whether this happens on the
        // UI thread.
        this.fragment._lambda$setUpGenerateInsightReportButton$197(button);
    }

    public static java.lang.Runnable lambdaFactory$(final CheckInDetailsFragment fragment, final android.widget.Button button) {
        return new SetUpGenerateInsightReportButtonRunnable197(fragment, button);
    }
}
