/*
 * View click listener bound to a CheckInDetailsFragment. Each click on the view it is attached to
 * is passed, with that view, to the fragment's _lambda$initBackArrow$198.
 */
package com.tellalio.android.argus.check_ins;

final class InitBackArrowClickListener198 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;

    private InitBackArrowClickListener198(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new InitBackArrowClickListener198(fragment);
    }

    @Override
    public void onClick(final android.view.View view) {
        // The clicked view is forwarded unchanged, so the handler can tell which view fired.
        this.fragment._lambda$initBackArrow$198(view);
    }

    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new InitBackArrowClickListener198(fragment);
    }
}
