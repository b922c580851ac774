/*
 * Draws a ring-shaped progress indicator behind two text labels inflated from a layout. init reads
 * colors, label sizes and ring thickness from styled attributes. setProgress stores a percentage
 * and invalidates, and onDraw paints a full ring in the blank color with a gradient arc on top
 * covering progress × 3.6 degrees clockwise from twelve o'clock. animateTo moves the stored
 * progress toward a target by at most one unit per step, on a Handler bound to the looper of the
 * thread that built the view. Subclasses reuse getRectangle and getProgressWidth to place their
 * own drawing on the same ring.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;

public class CircleProgress extends RelativeLayout {
    private static final int DEFAULT_FROM_COLOR = Color.BLUE;
    private static final int DEFAULT_TO_COLOR = Color.RED;
    private static final int DEFAULT_THICKNESS_FRACTION = 25;
    private static final int DEFAULT_BLANK_PROGRESS_COLOR = R.color.progress_circumference_blank;
    /**
     * Delay between animation steps; at one unit per step, a move from 0 to 100 takes about 100
     * steps, roughly 1.3 seconds.
     */
    private static final int ANIMATION_STEP_MILLIS = 13;
    public TextView upperTextView;
    public TextView lowerTextView;
    private Context mContext;
    private Handler mHandler;
    private float progress;
    private int colorFrom = DEFAULT_FROM_COLOR;
    protected int colorTo = DEFAULT_TO_COLOR;
    /**
     * Holds a resolved color value, not a resource id; init fills it from the default resource.
     */
    protected int blankProgressColor;
    /**
     * Divisor of the view width that gives the ring stroke width: 25 on a 500px-wide view gives
     * 20px.
     */
    int mThicknessFraction = DEFAULT_THICKNESS_FRACTION;

    public CircleProgress(Context context) {
        super(context);
        this.mContext = context;
        init(context, null, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(context, attrs, 0);
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflating with attach set to true adds the layout's children to this view, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.insights_progress, this, true);
        blankProgressColor = ContextCompat.getColor(mContext, DEFAULT_BLANK_PROGRESS_COLOR);
        upperTextView = (TextView) findViewById(R.id.upper_textview);
        lowerTextView = (TextView) findViewById(R.id.lower_textview);
        // Animation steps are posted here, so they run on the thread that constructed the view.
        mHandler = new Handler(Looper.myLooper());
        // A ViewGroup skips onDraw by default; without this the ring would never be painted.
        setWillNotDraw(false);
        progress = 0;
        // The indices 0 to 4 read below follow the order of the entries in the CircleProgress
        // styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgress, defStyle, 0);
        colorFrom = a.getColor(0, DEFAULT_FROM_COLOR);
        colorTo = a.getColor(1, DEFAULT_TO_COLOR);
        // The defaults are 24sp and 16sp, converted to pixels for the current display.
        int upperTextViewSize = a.getDimensionPixelOffset(2, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics()));
        int lowerTextViewSize = a.getDimensionPixelOffset(3, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        mThicknessFraction = a.getInt(4, DEFAULT_THICKNESS_FRACTION);
        // The sizes were read as pixel dimensions, so they are applied as pixels.
        upperTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, upperTextViewSize);
        lowerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewSize);
        a.recycle();
    }

    /**
     * setProgressPercents for circle (0 to 100) and
     * invalidate canvas
     *
     * @param progress percents of circle progress
     */
    public void setProgress(float progress) {
        // Stored as given; onDraw turns it into a sweep of progress × 3.6 degrees, so 50 draws
        // half the ring.
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setColorFrom(int colorFrom) {
        // Like setColorTo and setBlankProgressColor, this issues no invalidate, so the change
        // shows on the next draw.
        this.colorFrom = colorFrom;
    }

    public void setColorTo(int colorTo) {
        this.colorTo = colorTo;
    }

    public void setBlankProgressColor(@ColorRes int color) {
        // Takes a color resource id and resolves it to a color value right away.
        this.blankProgressColor = ContextCompat.getColor(mContext, color);
    }

    /**
     * Animate progress only to point to which you want to move
     *
     * @param progress point to which you want to move
     */
    public void animateTo(final float progress) {
        // Drops any step still pending from an earlier call, so only one animation drives the
        // progress at a time.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float mProgress = getProgress();
                mProgress = moveValueCloser(mProgress, progress);
                // Compares the value from before this step, so the step that lands on the target
                // still reposts once; that next run finds them equal and stops.
                if (getProgress() != progress) {
                    setProgress(mProgress);
                    mHandler.postDelayed(this, ANIMATION_STEP_MILLIS);
                }
            }
        }, ANIMATION_STEP_MILLIS);
    }

    private float moveValueCloser(float value, float destinationValue) {
        // The difference only gives the direction; a gap under one snaps to the target. Example:
        // from 10 toward 12.5 gives 11, then 12, then 12.5.
        float sign = destinationValue - value;
        if (Math.abs(sign) < 1) {
            return destinationValue;
        }
        return value + Math.signum(sign);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /**
         * Setting up arc's stroke width
         */
        float progressStrokeWidth = getProgressWidth();

        final float halfProgressStrokeWidth = progressStrokeWidth / 2;


        /***
         * Configuring the blank (not filled) part of the circle
         * */
        Paint blankProgressPaint = new Paint();
        blankProgressPaint.setAntiAlias(true);
        blankProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        blankProgressPaint.setStyle(Paint.Style.STROKE);
        blankProgressPaint.setStrokeWidth(progressStrokeWidth);
        blankProgressPaint.setColor(blankProgressColor);


        /**
         * Setting up gradient and paint
         */
        RectF rect = getRectangle(halfProgressStrokeWidth);

        // The gradient runs from colorFrom at the start to colorTo at a full turn; the trailing
        // colorFrom at position 1 closes the loop at the seam.
        int[] colors = {colorFrom, colorTo, colorFrom};
        float[] positions = {0, 1, 1};
        SweepGradient gradient = new SweepGradient(getWidth() / 2, getHeight() / 2, colors, positions);

        Matrix gradientMatrix = new Matrix();
        // SweepGradient starts at three o'clock; rotating it by -90 degrees about the center moves
        // its start to twelve o'clock, where both arcs begin.
        gradientMatrix.preRotate(-90, getWidth() / 2, getHeight() / 2);
        gradient.setLocalMatrix(gradientMatrix);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressStrokeWidth);
        paint.setShader(gradient);

        // The full ring is drawn first so that the progress arc is painted over it.
        canvas.drawArc(rect, CircleProgressMath.TWELVE_O_CLOCK, 360, false, blankProgressPaint);
        // Sweep in degrees: progress 25 gives 90, a quarter of the ring clockwise from the top.
        canvas.drawArc(rect, CircleProgressMath.TWELVE_O_CLOCK, progress * 360 / 100, false, paint);
    }

    @NonNull
    protected RectF getRectangle(float halfProgressStrokeWidth) {
        RectF rect = new RectF();
        // Insets by half the stroke so that the stroke's outer edge touches the view bounds; a
        // 500px-wide view with a 20px stroke gives a rect from 10 to 490.
        rect.set(halfProgressStrokeWidth, halfProgressStrokeWidth, getWidth() - halfProgressStrokeWidth, getHeight() - halfProgressStrokeWidth);
        return rect;
    }

    protected final float getProgressWidth() {
        // Depends on width only; float division keeps fractions, so 510 / 25 gives 20.4.
        return (float) getWidth() / mThicknessFraction;
    }
    public void animateTo(final float progress, int delay) {
        // Waits delay milliseconds on the calling thread's looper, then starts the animation,
        // which cancels any earlier pending steps itself.
        Handler currentThreadHandler = new Handler(Looper.myLooper());
        currentThreadHandler.postDelayed(() -> animateTo(progress),  delay);
    }

    public TextView getUpperText() {
        return upperTextView;
    }

    public TextView getLowerText() {
        return lowerTextView;
    }
}
