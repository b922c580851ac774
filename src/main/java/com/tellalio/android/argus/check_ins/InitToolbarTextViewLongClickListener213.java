/*
 * Long-click listener that forwards the pressed view to the fragment's
 * _lambda$initToolbarTextView$213 and returns its result.
 */
package com.tellalio.android.argus.check_ins;

final class InitToolbarTextViewLongClickListener213 implements android.view.View.OnLongClickListener {
    private final CheckInDetailsFragment fragment;

    private InitToolbarTextViewLongClickListener213(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static android.view.View.OnLongClickListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new InitToolbarTextViewLongClickListener213(fragment);
    }

    @Override
    public boolean onLongClick(final android.view.View view) {
        // On Android, returning true from onLongClick consumes the long press, so no ordinary
        // click follows. Returning false lets the click listener fire as well.
        return this.fragment._lambda$initToolbarTextView$213(view);
    }

    public static android.view.View.OnLongClickListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new InitToolbarTextViewLongClickListener213(fragment);
    }
}
