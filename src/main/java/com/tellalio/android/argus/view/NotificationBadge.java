/*
 * Badge view that paints two concentric filled circles behind its superclass's drawing: a white
 * outer ring and a blue inner disc whose color can be changed. init sets up both paints once, and
 * onDraw reuses them on every pass.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;

public class NotificationBadge extends CenteredCustomFontView {

    private Paint ringPaint; // used to draw the outer circle
    private Paint fillPaint; // used to draw the inner circle

    public NotificationBadge(Context context) {
        super(context);
        init();
    }

    public NotificationBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NotificationBadge(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Without this the framework may skip onDraw, and no circles would appear.
        setWillNotDraw(false);
        initRingPaint();
        initFillPaint();
    }

    private void initRingPaint() {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.FILL);
    }

    private void initFillPaint() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.BLUE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        canvas.drawCircle((int) (getWidth() / 2.0), (int) (getHeight() / 2.0), (float) (getWidth() / 2.0), ringPaint);
        // Both circles are centered on the view, and their radii come from the width alone; the
        // inner one shrinks by the horizontal padding. For example, width 40 with 4 px padding on
        // each side gives radii 20 and 12, leaving an 8 px white ring.
        canvas.drawCircle((int) (getWidth() / 2.0), (int) (getHeight() / 2.0), (float) (getWidth() / 2.0) - paddingLeft - paddingRight, fillPaint);

        // Called last so the superclass output paints over both circles.
        super.onDraw(canvas);
    }

    /**
     * Fill the inner circle with a specific color.
     * @param color color value, Color.BLUE, for example
     */
    public void setFillColor (int color) {
        fillPaint.setColor(color);
        // Redraws so the new fill color shows without waiting for another change.
        invalidate();
    }
}
