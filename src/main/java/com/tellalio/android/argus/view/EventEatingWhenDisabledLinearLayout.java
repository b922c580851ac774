/*
 * A LinearLayout that, while disabled, swallows every touch, hover, trackball, generic motion and
 * drag event it sees instead of letting its children act on them. While enabled, each handler
 * defers to LinearLayout. Intercepting with true routes touches and hovers to this layout's own
 * handlers, which also return true, so children get no further events.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class EventEatingWhenDisabledLinearLayout extends LinearLayout {

    public EventEatingWhenDisabledLinearLayout(Context context) {
        super(context);
    }

    public EventEatingWhenDisabledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventEatingWhenDisabledLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EventEatingWhenDisabledLinearLayout(Context context, AttributeSet attrs, int defStyleAttr,
                                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while disabled claims the gesture, so children get a cancel and then
        // nothing more of it.
        return isEnabled() ? super.onInterceptTouchEvent(ev) : true;
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        return isEnabled() ? super.onInterceptHoverEvent(event) : true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        // While disabled, trackball events reaching this layout are reported as handled.
        return isEnabled() ? super.onTrackballEvent(event) : true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return isEnabled() ? super.onGenericMotionEvent(event) : true;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Returning true while disabled accepts the drag, so this layout keeps receiving that
        // drag's events.
        return isEnabled() ? super.onDragEvent(event) : true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return isEnabled() ? super.onHoverEvent(event) : true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While disabled, touches sent here by the interception above are consumed.
        return isEnabled() ? super.onTouchEvent(event) : true;
    }
}
