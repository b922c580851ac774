/*
 * An ImageView that fires its click listener only on single taps that land on the image content.
 * The touch point is mapped through the inverse image matrix into bitmap pixels and checked
 * against the bitmap's bounds. Its own touch listener feeds a GestureDetector, and onSingleTapUp
 * calls touch. setOnClickListener stores the listener instead of registering it with View, so
 * clicks come only through this path. The drawable must be a BitmapDrawable whenever a listener is
 * set and a tap arrives.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class IrregularButton extends ImageView {

    private View.OnClickListener mClickListener;
    private GestureDetector mGestureDetector;
    private OnTouchListener mGestureListener;

    public IrregularButton (Context context) {
        super(context);
        init(context);
    }

    public IrregularButton (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IrregularButton (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mGestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's return value tells the view whether the touch listener consumed
                // the event.
                return mGestureDetector.onTouchEvent(event);
            }
        };

        // Replacing this touch listener later would stop all clicks, because the click listener is
        // reached only through it.
        setOnTouchListener(mGestureListener);
    }

    @Override
    public void setOnClickListener(View.OnClickListener clickListener){
        // Not passed to super, so View's own click handling never runs for this listener.
        mClickListener = clickListener;
    }

    private boolean touch(MotionEvent event) {
        boolean handled = false;
        // Without a listener, the tap is reported as not handled.
        if(mClickListener != null) {
            int[] scaledCoordinates = getScaledCoordinates(event);
            int x = scaledCoordinates[0];
            int y = scaledCoordinates[1];

            Drawable imgDrawable = getDrawable();
            Bitmap bitmap = ((BitmapDrawable)imgDrawable).getBitmap();

            // Check bounds, do nothing if outside the image.
            if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
                // Taps outside the image are consumed without firing the click.
                handled = true;
            } else {
                // The event comes from onSingleTapUp, which passes the up event, so ACTION_UP
                // matches and the listener fires.
                switch (event.getAction()){
                    case MotionEvent.ACTION_UP:
                        mClickListener.onClick(this);
                        break;
                }

                handled = true;
            }
        }

        return handled;
    }

    private int[] getScaledCoordinates(MotionEvent event) {
        float[] eventXY = new float[] {event.getX(), event.getY()};
        Matrix invertMatrix = new Matrix();
        // Maps view coordinates into drawable coordinates. With a scale of 2 and no translation,
        // (100, 60) maps to (50, 30). If the matrix cannot be inverted, invertMatrix stays the
        // identity.
        getImageMatrix().invert(invertMatrix);
        invertMatrix.mapPoints(eventXY);
        // The cast truncates toward zero, so -0.5 becomes 0 and passes the bounds check.
        return new int[] { (int)eventXY[0], (int)eventXY[1] };
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on tracking the gesture and report the
            // single tap.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return touch(e);
        }
    }
}
