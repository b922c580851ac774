/*
 * Click listener that forwards the clicked view to the fragment's
 * _lambda$setUpGenerateInsightReportButton$195. This is the variant that captures no check-in or
 * definition.
 */
package com.tellalio.android.argus.check_ins;

final class SetUpGenerateInsightReportButtonClickListener195 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;

    private SetUpGenerateInsightReportButtonClickListener195(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new SetUpGenerateInsightReportButtonClickListener195(fragment);
    }

    @Override
    public void onClick(final android.view.View view) {
        // Only the view travels with the click. Any other data must come from the fragment's own
        // fields.
        this.fragment._lambda$setUpGenerateInsightReportButton$195(view);
    }

    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new SetUpGenerateInsightReportButtonClickListener195(fragment);
    }
}
