/*
 * A ViewPager that lets a touch pass to a Clock on the current page when that Clock reports its
 * set button was touched, and intercepts as usual otherwise. The Clock is found by a depth-first
 * search of the page under the visible centre and is cached through a weak reference. The
 * page-change listener drops the cache whenever the reported position changes, so the next touch
 * searches again. Children implementing ScrollingView are always treated as able to scroll.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.support.v4.view.ScrollingView;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.utils.Log;

import java.lang.ref.WeakReference;

public class ClockIgnoringViewPager extends ViewPager {
	
	/**
	 * null means the current page has not been searched yet; a reference holding null means it was
	 * searched and has no Clock.
	 */
	private WeakReference<Clock> mClock;
	
	public ClockIgnoringViewPager(Context context) {
		super(context);
		addOnPageChangeListener(mOnPageChangeListener);
	}
	
	public ClockIgnoringViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(mOnPageChangeListener);
	}

	/**
	 * Depth-first, children in index order; returns the first Clock found, or null, which includes
	 * a null root.
	 */
	private Clock findClockRecursive(View root) {
		
		Clock rv = null;
		
		if(root instanceof Clock) {
			rv = (Clock)root;
		}
		else if(root instanceof ViewGroup) {
			int childCount = ((ViewGroup)root).getChildCount();
			for (int childIndex = 0; childIndex < childCount; childIndex++) {
				Clock clock = findClockRecursive(((ViewGroup)root).getChildAt(childIndex));
				if(clock != null) {
					rv = clock;
					break;
				}
			}
		}
		
		return rv;
		
	}

	/**
	 * Returns the non-decor child covering the horizontal centre of the visible area, or null.
	 */
	private View findCurrentPageView() {
		// Example: width 1080 scrolled to 1080 gives centerX 1620, selecting the page laid out
		// from 1080 to 2160; decor views are skipped.
		int centerX = getScrollX() + getWidth() / 2;
		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			View child = getChildAt(childIndex);
			if (!((LayoutParams)child.getLayoutParams()).isDecor
					&& child.getLeft() <= centerX && centerX < child.getRight()) {
				return child;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {		
		boolean rv = false;
		if (ev != null) {
			try {
				// With no pointers there is no coordinate to test, so the default interception
				// applies.
				if(ev.getPointerCount() <= 0) {
					rv = super.onInterceptTouchEvent(ev);
				}
				else {
					Clock clock = null;
					
					//	The clock is cached so the same Clock is checked against until the page changes
					if(mClock == null) {
						// The page shown in the visible area is searched; a page without a Clock
						// caches a reference to null.
						clock = findClockRecursive(findCurrentPageView());
						mClock = new WeakReference<Clock>(clock);
					}
					else {
						clock = mClock.get();
					}
					
					// Only pointer 0 is checked; when it hits the set button this returns false,
					// so the gesture reaches the children.
					if (clock == null || !clock.wasSetButtonTouched(ev.getX(0), ev.getY(0))) {
						rv = super.onInterceptTouchEvent(ev);
					}
				}
			}
			catch(Throwable t) {
				Log.e(getClass().getSimpleName(), "Error while handling a touch event", t);
			}
		}
		return rv;
	}
	
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
    	// Reporting every ScrollingView as scrollable makes the pager leave drags over such views
    	// to them instead of paging.
    	return (v instanceof ScrollingView) ? true : super.canScroll(v, checkV, dx, x, y);
    }

	/**
	 * Assigned by its field initializer, which runs before the constructor bodies that register
	 * it.
	 */
	private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {

		// Starts at -1 so the first position reported always clears the cache; repeats of the same
		// position keep it.
		private int mLastKnownPosition = -1;

		@Override
		public void onPageSelected(int position) {
			if (mLastKnownPosition != position) {
				mLastKnownPosition = position;
				mClock = null;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mLastKnownPosition != position) {
				mLastKnownPosition = position;
				mClock = null;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			//	Ignore
		}
	};
}
