/*
 * Click listener that captures only an android.app.Dialog. On click it passes the dialog and the
 * view to the static CheckInDetailsFragment._lambda$handleReportProblem$205, so no fragment
 * instance is needed.
 */
package com.tellalio.android.argus.check_ins;

final class HandleReportProblemStaticClickListener205 implements android.view.View.OnClickListener {
    /**
     * This is the only state. Each factory call creates a new listener for the given dialog.
     */
    private final android.app.Dialog dialog;

    private HandleReportProblemStaticClickListener205(final android.app.Dialog dialog) {
        this.dialog = dialog;
    }

    private static android.view.View.OnClickListener get$Lambda(final android.app.Dialog dialog) {
        return new HandleReportProblemStaticClickListener205(dialog);
    }

    @Override
    public void onClick(final android.view.View view) {
        CheckInDetailsFragment._lambda$handleReportProblem$205(dialog, view);
    }

    public static android.view.View.OnClickListener lambdaFactory$(final android.app.Dialog dialog) {
        return new HandleReportProblemStaticClickListener205(dialog);
    }
}
