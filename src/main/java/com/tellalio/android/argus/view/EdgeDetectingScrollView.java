/*
 * A NestedScrollView that calls an optional listener whenever a scroll change leaves the bottom of
 * its content at or above the bottom of the visible area. The check runs on every scroll change,
 * so the listener fires again for each change that still ends at the bottom.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

public class EdgeDetectingScrollView extends NestedScrollView {

    public interface OnBottomReachedListener {
        void onBottomReached();
    }


    public EdgeDetectingScrollView(Context context) {
        super(context);
    }

    public EdgeDetectingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EdgeDetectingScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnBottomReachedListener onBottomReachedListener;

    public void setOnBottomReachedListener(@Nullable OnBottomReachedListener onBottomReachedListener) {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The check runs before the superclass handles the change.
        notifyIfHitEdge();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    private void notifyIfHitEdge() {

        // NestedScrollView holds at most one child, so the last child is the scrolled content.
        View view = (View) getChildAt(getChildCount() - 1);
        // Example: child bottom 2000, height 800 and scroll 1200 give diff 0, which counts as
        // reaching the bottom.
        int diff = (view.getBottom() - (getHeight() + getScrollY()));
        boolean hit = diff <= 0;
        if (onBottomReachedListener != null && hit) {
            onBottomReachedListener.onBottomReached();
        }

    }

}
