package com.tellalio.android.argus.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager which smartly allows swipe. It locks the navigation on the map fragment
 * however does not lock the border navigations.
 *
 * Class responsible for logic of checking whether user trace on map performed
 * scroll on scrollable GoogleMap or touched one of the left or right action trip fragments.
 */
public class SelectedFragmentEventPassingViewPager extends ViewPager
{
    /**
     * Fraction of the width kept as a swipe edge: at 0.05 on a 1000 px pager, touches at x of 950
     * or more still page.
     */
    private static final float VIEW_PAGER_DRAG_PERCENT_SCREEN = 0.05f;

    private boolean lockViewPager = false;
    private boolean isMapFragment = true;
    /**
     * Set by the page change listener; while a drag or settle runs, map touches do not lock the
     * pager, so a started swipe finishes.
     */
    private boolean isPagerInMovingState = false;
    private boolean isForceLocked = false;

    public SelectedFragmentEventPassingViewPager(Context context)
    {
        super(context);
        init();
    }

    public SelectedFragmentEventPassingViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        addOnPageChangeListener(new StateTouchBlocker());
    }

    public void setIsMapFragment(boolean isMapFragment)
    {
        this.isMapFragment = isMapFragment;
    }

    public void setForceLocked(boolean isForceLocked) {
        this.isForceLocked = isForceLocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Recomputed on every intercept call so a lock from an earlier gesture never carries over.
        boolean lockViewPager = false;
        if (isMapFragment && !isForceLocked) {
            // Non-short-circuit AND; both operands are plain booleans, so the result is the same
            // as with &&.
            lockViewPager = userTouchedMainArea(ev) & !isPagerInMovingState;
        }

        this.lockViewPager = lockViewPager;

        // A locked pager never intercepts, leaving the touch to the child such as the map.
        return !lockViewPager && super.onInterceptTouchEvent(ev);
    }

    private boolean userTouchedMainArea(MotionEvent ev)
    {
        return ev != null && ev.getPointerCount() != 0 && ev.getX() < getWidth() * (1 - VIEW_PAGER_DRAG_PERCENT_SCREEN);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The superclass still sees the event so its drag state stays consistent; only the
        // reported result is changed.
        boolean rv = super.onTouchEvent(ev);
        if(lockViewPager) rv = false;

        return rv;
    }

    private class StateTouchBlocker implements OnPageChangeListener
    {
        @Override
        public void onPageSelected(int i) {

        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageScrollStateChanged(int i)
        {
            isPagerInMovingState = i == SCROLL_STATE_SETTLING || i == SCROLL_STATE_DRAGGING;
        }
    }
}
