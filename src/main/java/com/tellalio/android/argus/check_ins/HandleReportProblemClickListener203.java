/*
 * Holds a CheckInDetailsFragment together with an android.app.Dialog. Each click passes that
 * dialog and the clicked view to the fragment's _lambda$handleReportProblem$203, giving a second
 * button its own handler on the same dialog.
 */
package com.tellalio.android.argus.check_ins;

final class HandleReportProblemClickListener203 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;
    /**
     * Set once in the constructor and never reassigned, so every click reports the same dialog.
     */
    private final android.app.Dialog dialog;

    private HandleReportProblemClickListener203(final CheckInDetailsFragment fragment, final android.app.Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment, final android.app.Dialog dialog) {
        return new HandleReportProblemClickListener203(fragment, dialog);
    }

    @Override
    public void onClick(final android.view.View v) {
        // Dialog comes first, then the view, as the fragment method expects.
        this.fragment._lambda$handleReportProblem$203(dialog, v);
    }

    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment, final android.app.Dialog dialog) {
        return new HandleReportProblemClickListener203(fragment, dialog);
    }
}
