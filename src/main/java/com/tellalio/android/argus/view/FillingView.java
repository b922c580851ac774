package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * A toolbar that paints a band of colour from its top down to a given height (the whole toolbar
 * until a height is set) behind its content, so it can fill in as the screen scrolls.
 */
public class FillingView extends Toolbar {

    private final Paint mPaint = new Paint();
    /**
     * Negative means the band fills the whole height.
     */
    private int mColorHeight = -1;

    public FillingView(Context context) {
        super(context);
        init();
    }

    public FillingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FillingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setColor(Color.TRANSPARENT);
        // Toolbar is a ViewGroup and skips onDraw by default. This turns drawing on.
        setWillNotDraw(false);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    /**
     * @param height height in pixels of the coloured band; a negative one fills the whole view.
     */
    public void setColorHeight(int height) {
        mColorHeight = height;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The band is clamped to the view. With height 200, a colour height of 300 gives 200 and
        // -1 gives 200.
        final int bottom = mColorHeight < 0 ? getHeight() : Math.min(mColorHeight, getHeight());
        canvas.drawRect(0, 0, getWidth(), bottom, mPaint);
        // The band is drawn first, so whatever the toolbar paints lies over it.
        super.onDraw(canvas);
    }
}
