/*
 * Click listener for a toolbar text view that forwards each click and the clicked view to the
 * fragment's _lambda$initToolbarTextView$212.
 */
package com.tellalio.android.argus.check_ins;

final class InitToolbarTextViewClickListener212 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;

    private InitToolbarTextViewClickListener212(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new InitToolbarTextViewClickListener212(fragment);
    }

    @Override
    public void onClick(final android.view.View view) {
        // Only ordinary clicks arrive here. Long presses go through the separate long-click
        // listener.
        this.fragment._lambda$initToolbarTextView$212(view);
    }

    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new InitToolbarTextViewClickListener212(fragment);
    }
}
