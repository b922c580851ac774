/*
 * Click listener that captures a CheckInDetailsFragment, an ActivityDefinition and an ICheckIn
 * when it is created. On click it passes the definition, the check-in and the clicked view to the
 * fragment's _lambda$setUpGenerateInsightReportButton$196. The pair is bound at creation, so the
 * click uses the values current at that moment, not the fragment's later state.
 */
package com.tellalio.android.argus.check_ins;

final class SetUpGenerateInsightReportButtonWithInsightClickListener196 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;
    /**
     * Stored as a final field. Replacing it later in the fragment does not change what this
     * listener reports.
     */
    private final com.tellalio.android.argus.api.model.ActivityDefinition definition;
    /**
     * The check-in paired with the definition above. Both are passed to the handler together on
     * every click.
     */
    private final com.tellalio.android.argus.api.model.ICheckIn in;

    private SetUpGenerateInsightReportButtonWithInsightClickListener196(final CheckInDetailsFragment fragment, final com.tellalio.android.argus.api.model.ActivityDefinition definition, final com.tellalio.android.argus.api.model.ICheckIn in) {
        this.fragment = fragment;
        this.definition = definition;
        this.in = in;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment, final com.tellalio.android.argus.api.model.ActivityDefinition definition, final com.tellalio.android.argus.api.model.ICheckIn in) {
        return new SetUpGenerateInsightReportButtonWithInsightClickListener196(fragment, definition, in);
    }

    @Override
    public void onClick(final android.view.View v) {
        // The order is definition, check-in, then view, matching the handler's parameters.
        this.fragment._lambda$setUpGenerateInsightReportButton$196(definition, in, v);
    }

    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment, final com.tellalio.android.argus.api.model.ActivityDefinition definition, final com.tellalio.android.argus.api.model.ICheckIn in) {
        return new SetUpGenerateInsightReportButtonWithInsightClickListener196(fragment, definition, in);
    }
}
