/*
 * A ViewPager that reports single taps as clicks on the current page and decides on each touch
 * event whether the parent may intercept the gesture. ACTION_DOWN always blocks the parent. On the
 * first or last page, a drag outward past the edge is handed back to the parent until a move
 * toward the content latches the pager in control, and ACTION_UP resets that latch. Every event
 * goes to the GestureDetector first and then to ViewPager's own handling.
 */
package com.tellalio.android.argus.mealplans;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MealViewPager extends ViewPager {

    /**
     * Latch for the last page, set once a drag there moves rightward; reset on ACTION_UP.
     */
    private boolean slidingLeft;
    /**
     * Latch for the first page, set once a drag there moves leftward; reset on ACTION_UP.
     */
    private boolean slidingRight;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Built at field initialisation, which works because the super constructor has already set the
     * context.
     */
    private final GestureDetector mTapDetector = new GestureDetector(getContext(), new TapGestureListener());

    /**
     * Click listener interface.
     */
    public interface OnItemClickListener {

        void onItemClick(int index);
    }

    public MealViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MealViewPager(Context context) {
        super(context);
    }

    /**
     * Register click listener.
     *
     * @param onItemClickListener Pager item position handler.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * X of the last event that updated it; while a drag is released to the parent it stays at the
     * ACTION_DOWN position.
     */
    private float lastX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTapDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                lastX = event.getX();
                slidingLeft = false;
                slidingRight = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // On the first page a drag toward the right is released to the parent; once a leftward drag
                // starts, slidingRight latches it until ACTION_UP.
                if (getCurrentItem() == 0) {
                    if (lastX <= event.getX() && !slidingRight) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }
                    slidingRight = true;
                    lastX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                else if (getCurrentItem() == getAdapter().getCount() - 1) {
                    if (lastX >= event.getX() && !slidingLeft) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }
                    slidingLeft = true;
                    lastX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

        }
        // Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
        super.onTouchEvent(event);
        return true;
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // onSingleTapConfirmed fires only after the detector rules out a double tap, so the
            // click arrives shortly after the finger lifts.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getCurrentItem());
            }
            return true;
        }
    }
}
