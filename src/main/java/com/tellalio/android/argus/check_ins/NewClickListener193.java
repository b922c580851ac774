/*
 * View click listener bound to a CheckInDetailsFragment that forwards each click and its view to
 * the fragment's _lambda$new$193.
 */
package com.tellalio.android.argus.check_ins;

final class NewClickListener193 implements android.view.View.OnClickListener {
    private final CheckInDetailsFragment fragment;

    private NewClickListener193(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static android.view.View.OnClickListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new NewClickListener193(fragment);
    }

    @Override
    public void onClick(final android.view.View v) {
        this.fragment._lambda$new$193(v);
    }

    /**
     * Each call creates a new listener wrapping the given fragment.
     */
    public static android.view.View.OnClickListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new NewClickListener193(fragment);
    }
}
