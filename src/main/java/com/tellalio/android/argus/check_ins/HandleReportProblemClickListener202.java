/*
 * View click listener that holds a CheckInDetailsFragment and an android.app.Dialog, both fixed
 * when it is created. On click it hands the dialog and the clicked view to the fragment's
 * _lambda$handleReportProblem$202.
 */
package com.tellalio.android.argus.check_ins;

final class HandleReportProblemClickListener202 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;
    /**
     * Captured at creation, so the handler receives this exact dialog rather than one looked up at
     * click time.
     */
    private final android.app.Dialog dialog;

    private HandleReportProblemClickListener202(final CheckInDetailsFragment fragment, final android.app.Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment, final android.app.Dialog dialog) {
        return new HandleReportProblemClickListener202(fragment, dialog);
    }

    @Override
    public void onClick(final android.view.View v) {
        // The argument order is dialog first, then the view, matching the fragment method's
        // parameters.
        this.fragment._lambda$handleReportProblem$202(dialog, v);
    }

    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment, final android.app.Dialog dialog) {
        return new HandleReportProblemClickListener202(fragment, dialog);
    }
}
