/*
 * Click listener that forwards the clicked view to the fragment's _lambda$new$194, a handler
 * distinct from the 193 variant.
 */
package com.tellalio.android.argus.check_ins;

final class NewClickListener194 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;

    private NewClickListener194(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new NewClickListener194(fragment);
    }

    @Override
    public void onClick(final android.view.View v) {
        this.fragment._lambda$new$194(v);
    }

    /**
     * Each call produces a new listener bound to the given fragment.
     */
    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new NewClickListener194(fragment);
    }
}
