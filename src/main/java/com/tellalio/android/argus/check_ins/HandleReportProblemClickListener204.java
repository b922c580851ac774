/*
 * Click listener tied to one CheckInDetailsFragment and one android.app.Dialog. On click it
 * forwards the dialog and the clicked view to the fragment's _lambda$handleReportProblem$204, a
 * separate handler from the 202 and 203 variants.
 */
package com.tellalio.android.argus.check_ins;

final class HandleReportProblemClickListener204 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;
    /**
     * Fixed at construction, so the handler always acts on the dialog this listener was built for.
     */
    private final android.app.Dialog dialog;

    private HandleReportProblemClickListener204(final CheckInDetailsFragment fragment, final android.app.Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment, final android.app.Dialog dialog) {
        return new HandleReportProblemClickListener204(fragment, dialog);
    }

    @Override
    public void onClick(final android.view.View v) {
        // Passes the dialog before the view, matching the handler's parameter order.
        this.fragment._lambda$handleReportProblem$204(dialog, v);
    }

    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment, final android.app.Dialog dialog) {
        return new HandleReportProblemClickListener204(fragment, dialog);
    }
}
