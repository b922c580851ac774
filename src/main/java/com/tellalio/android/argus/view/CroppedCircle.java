/*
 * Fills the part of a large circle that falls inside the view's bounds: the circle passes through
 * both bottom corners and touches the top edge, giving a curved cap. The fill colour comes from
 * the first CroppedCircle styleable attribute or from setForegroundColor, defaulting to white.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tellalio.android.argus.R;

public class CroppedCircle extends View {

    /**
     * Created in initBackgroundPaint before any XML colour is applied, and shared by drawing and
     * the colour accessors.
     */
    private Paint mBackgroundPaint;

    public CroppedCircle(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CroppedCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CroppedCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
    	setWillNotDraw(false);
    	setClickable(true);
    	initBackgroundPaint();

		// Without an attribute set, the white set in initBackgroundPaint is kept.
		if(context != null && attrs != null) {
			//	Load attributes
			final TypedArray a = context.getTheme().obtainStyledAttributes(
					attrs, R.styleable.CroppedCircle, defStyle, 0);

			mBackgroundPaint.setColor(a.getColor(0, Color.WHITE));

			a.recycle();

		}
    }

    private void initBackgroundPaint() {
    	mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	mBackgroundPaint.setColor(Color.WHITE);
    	mBackgroundPaint.setStyle(Paint.Style.FILL);
    }
    
    public void setForegroundColor(int newColor) {
    	// Skips the redraw when the colour is unchanged.
    	if(mBackgroundPaint.getColor() != newColor) {
    		mBackgroundPaint.setColor(newColor);
    		invalidate();
    	}
    }
    
    public int getForegroundColor() {
    	return mBackgroundPaint.getColor();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// Returning false leaves every touch unhandled here, so it goes back to the parent.
		return false;
	}
	 
    @Override
    protected void onDraw(Canvas canvas) {
    	
    	final float w = getWidth();
    	final float h = getHeight();
    	
    	//	Center of the circle, the x component is the center of the width;
    	//	the y component puts both bottom corners of the view on the circle
    	final float cx = w / 2.f;
    	// Example: w 200 and h 50 give cx 100 and cy (10000 + 2500) / 100 = 125; corner (0, 50) is
    	// then sqrt(100² + 75²) = 125 from the centre.
    	final float cy = (cx * cx + (h * h)) / (2 * h);
    	    	
    	//	Radius of the circle, so that its top touches the top edge
    	final float radius = cy;
    	
    	canvas.drawCircle(cx, cy, radius, mBackgroundPaint);
    }
}
