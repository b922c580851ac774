/*
 * Scroll listener for CustomScrollView that passes every scroll change, with the view and both the
 * new and previous offsets, to the fragment's _lambda$initScrollView$206.
 */
package com.tellalio.android.argus.check_ins;

final class InitScrollViewListener206 implements com.tellalio.android.argus.view.CustomScrollView.OnScrollViewListener {
    private final CheckInDetailsFragment fragment;

    private InitScrollViewListener206(final CheckInDetailsFragment fragment) {
        this.fragment = fragment;
    }

    private static com.tellalio.android.argus.view.CustomScrollView.OnScrollViewListener get$Lambda(final CheckInDetailsFragment fragment) {
        return new InitScrollViewListener206(fragment);
    }

    @Override
    public void onScrollChanged(final com.tellalio.android.argus.view.CustomScrollView scrollView, final int x, final int y, final int oldX, final int oldY) {
        // Passing both positions lets the handler work out the movement. For example, y of 120
        // with oldY of 100 gives a difference of 20, and x and oldX work the same way.
        this.fragment._lambda$initScrollView$206(scrollView, x, y, oldX, oldY);
    }

    public static com.tellalio.android.argus.view.CustomScrollView.OnScrollViewListener lambdaFactory$(final CheckInDetailsFragment fragment) {
        return new InitScrollViewListener206(fragment);
    }
}
