/*
 * Click listener that forwards the clicked view to the fragment's _lambda$initFab$209, keeping the
 * click handling inside CheckInDetailsFragment where its state lives.
 */
package com.tellalio.android.argus.check_ins;

final class InitFabClickListener209 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;

    private InitFabClickListener209(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new InitFabClickListener209(fragment);
    }

    @Override
    public void onClick(final android.view.View v) {
        this.fragment._lambda$initFab$209(v);
    }

    /**
     * Returns a new listener on each call, bound to the given fragment.
     */
    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new InitFabClickListener209(fragment);
    }
}
