/*
 * Extends CenteredCustomFontView to surround its content with two circles: a thin full circle and
 * a thicker arc showing progress, both colored from the text color state list. init loads that
 * color from the CenteredCustomFontView attributes before initPaint reads getTextColor, so the
 * paints start with the resolved color. drawableStateChanged recolors them when the list is
 * stateful. onSizeChanged computes the arc rectangle, and onDraw draws the superclass content
 * first, then the arc and the circle.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.tellalio.android.argus.R;

public class GoalTrophyView extends CenteredCustomFontView {

    private static final int DEFAULT_GOAL_COLOR = Color.WHITE;

    private int mRadius;

    private final RectF rect = new RectF();

    private Paint progressPaint;
    private Paint fullPaint;

    private float progress; // % 0-1

    private float halfHeight;
    private float halfWidth;

    public GoalTrophyView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GoalTrophyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GoalTrophyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        setWillNotDraw(false);
        loadXmlVariables(context, attrs, defStyle);
        // The starting value 0.79 becomes an arc of about 284 degrees in onDraw (0.79 × 360).
        progress = (float) .79;
        initPaint();
    }

    private void loadXmlVariables(Context context, AttributeSet attrs, int defStyle) {
        ColorStateList mColorState = null;
        if (attrs != null) {
            // Attributes are only parsed when attrs exist. Without them, or when the attribute is
            // unset, DEFAULT_GOAL_COLOR is used.
            TypedArray xhelp = context.obtainStyledAttributes(attrs, R.styleable.CenteredCustomFontView, defStyle, 0);
            // text color attribute of CenteredCustomFontView
            mColorState = xhelp.getColorStateList(1);
            xhelp.recycle();
        }

        if (mColorState == null) {
            mColorState = ColorStateList.valueOf(DEFAULT_GOAL_COLOR);
        }
        super.setTextColor(mColorState);
    }

    private void initPaint() {
        //progress
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        this.progressPaint.setColor(getTextColor().getColorForState(getDrawableState(), DEFAULT_GOAL_COLOR));
        float defWidth = 3.0f;
        // 3 dp is converted to pixels, for example 6 px at a density of 2.0. The full circle below
        // uses 1 dp.
        float progWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defWidth, getResources().getDisplayMetrics());
        progressPaint.setStrokeWidth(progWidth);

        //Full
        fullPaint = new Paint();
        fullPaint.setAntiAlias(true);
        fullPaint.setStyle(Paint.Style.STROKE);
        this.fullPaint.setColor(getTextColor().getColorForState(getDrawableState(), DEFAULT_GOAL_COLOR));
        defWidth = 1.0f;
        progWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defWidth, getResources().getDisplayMetrics());
        fullPaint.setStrokeWidth(progWidth);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful color never changes with state, so in that case the paints keep their
        // initial color.
        if (this.getTextColor().isStateful()) {
            progressPaint.setColor(this.getTextColor().getColorForState(getDrawableState(), DEFAULT_GOAL_COLOR));
            fullPaint.setColor(this.getTextColor().getColorForState(getDrawableState(), DEFAULT_GOAL_COLOR));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        halfHeight = (float) (h / 2.0);
        halfWidth = (float) (w / 2.0);

        // The radius is inset by half the stroke so the stroke stays within the width. A width of
        // 200 with a 6 px stroke gives halfWidth 100 and radius 97. Only the width is used, not
        // the height.
        mRadius = (int)(halfWidth - progressPaint.getStrokeWidth() / 2.0);

        rect.set(halfWidth - mRadius, halfHeight - mRadius, halfWidth + mRadius, halfHeight + mRadius);
    }

    /**
     * Values are clamped to the range 0 to 360 before being stored. onDraw multiplies the stored
     * value by 360 to get the sweep.
     */
    public void setProgress(float p)
    {
        //Min and Max values for progress
        if (p > 360) { p = 360; }
        if (p < 0)   { p = 0; }
        this.progress = p;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The sweep starts at -90 degrees, the top of the circle, and runs clockwise, so a
        // progress of 0.5 sweeps 180 degrees down to the bottom.
        canvas.drawArc(rect, -90, progress*360, false, progressPaint);
        canvas.drawCircle(halfWidth, halfHeight, (int) (halfWidth - fullPaint.getStrokeWidth() / 2.0), fullPaint);
    }
}
