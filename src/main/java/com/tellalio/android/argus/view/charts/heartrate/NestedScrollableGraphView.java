package com.tellalio.android.argus.view.charts.heartrate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jjoe64.graphview.GraphView;

/**
 * A simple subclass of GraphView that keeps its parent view from intercepting
 * touch events until the touch ends.
 */
public class NestedScrollableGraphView extends GraphView {
    public NestedScrollableGraphView(Context context) {
        super(context);
    }

    public NestedScrollableGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedScrollableGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Tell the parent scroll view that we would like to hold onto the
        // touch events
        getParent().requestDisallowInterceptTouchEvent(true);
        

        // Masking strips the pointer index bits, so a multi-touch event still compares by its
        // plain action code.
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        
        // Only ACTION_UP releases the parent; on ACTION_CANCEL the disallow request stays set
        // until the next up.
        if(actionCode == MotionEvent.ACTION_UP)
        {
        	// allow parents to intercept motion events again,
			// only on up.
        	getParent().requestDisallowInterceptTouchEvent(false);
        }

        // Gesture handling stays with GraphView; this override only changes who may intercept.
        return super.onTouchEvent(ev);
    }
}
