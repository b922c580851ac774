/*
 * Draws a scrolling line chart of recent samples. addPoint pushes each value and its time onto the
 * front of two parallel fixed-size arrays, and onDraw plots them from right to left with the
 * newest sample at the right edge. The vertical scale is recomputed on every draw from the samples
 * within xMinMaxRange seconds of the newest one, and the horizontal scale maps xrange seconds onto
 * the view width. onLayout supplies the size used by both scales, and pointCounter limits drawing
 * to the slots filled since the last clear.
 */
package com.tellalio.android.instantheartrate.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.tellalio.android.instantheartrate.utils.Utils;

/**
 * Graph which displays trend of measured data
 */
public class GraphTwo extends View {

    public double xrange = 4; // seconds

    /**
     * Copied from xrange when the object is built, so a later change to xrange does not change
     * this window.
     */
    public double xMinMaxRange = xrange;

    double min;
    double max;

    private double width = 1;
    private double height = 1;
    Path chartPath = new Path();
    public double xm = 0;
    public double xM = 100;
    public double ym = 0;
    public double yM = 100;
    /**
     * Capacity of the history, so the 201st sample pushes the oldest one out.
     */
    static final int maxPoints = 200;
    public double[] xpoints = new double[maxPoints];
    public double[] ypoints = new double[maxPoints];

    public int pos = maxPoints - 1;
    long lastInvalidation = 0;
    final int repaintPeriode = 200;

    private Paint red;

    public GraphTwo(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphTwo(Context context) {
        super(context);
        init();
    }

    public GraphTwo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GraphTwo(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private Paint paint = new Paint();

    private void init() {
        // Semi-transparent white with alpha 200 out of 255.
        paint.setARGB(200, 255, 255, 255);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Utils.getInstance(getContext()).dp2px(2));
    }

    public void setLineWidthDPI(int dpi) {
        // The value goes through dp2px, just as the 2 dp default does in init.
        paint.setStrokeWidth(Utils.getInstance(getContext()).dp2px(dpi));
    }

    private long pointCounter = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        double xstart = xpoints[0];
        calcMinMax();
        chartPath.reset();
        // The newest sample is drawn 2 px inside the right edge.
        double retX = width - 2;
        // Flips the axis because canvas y grows downward, so min maps to the bottom (height) and
        // max maps to the top (0).
        double retY = height - (((ypoints[0] - min) / (max - min)) * height);
        // moveTo(x,y) equals a pen lifted from paper, moved to the location and
        // placed back on the paper
        chartPath.moveTo((float) retX, (float) retY); // move pen, start
        for (int i = 1; i < maxPoints; ++i) {
            //xi from right.
            double xi = xstart - xpoints[i];
            // With width 400 and xrange 4, a sample 1 s older than the newest lands at 400 -
            // 400*1/4 = 300.
            double x = width - width * xi / xrange;
            double y = height - (((ypoints[i] - min) / (max - min)) * height);
            // Skips slots that still hold zeros after construction or clear.
            if (i < pointCounter)
                chartPath.lineTo((float) x, (float) y);
            // The first sample older than xrange has already been added, at x < 0, so the line
            // reaches the left edge before the loop stops.
            if (xstart - xpoints[i] > xrange)
                break;
        }

        canvas.drawPath(chartPath, paint);
    }


    private void drawRed(Canvas c) {
        if (red == null) {
            red = new Paint();
            red.setColor(0xffff0000);
        }
        c.drawRect(new Rect(0, 0, (int) width, (int) height), red);
    }

    /**
     * Scans from the newest sample, and the first sample outside the window is counted in min and
     * max before the loop breaks.
     */
    void calcMinMax() {
        min = max = ypoints[0];
        double start = xpoints[0];
        for (int i = 0; i < maxPoints; ++i) {
            if (ypoints[i] < min)
                min = ypoints[i];
            if (ypoints[i] > max)
                max = ypoints[i];
            if (start - xpoints[i] > xMinMaxRange) {
                break;
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // Until the first layout, both sizes stay at 1.
        width = right - left;
        height = bottom - top;
    }

    /*
     * Shifts the history by one; the newest sample goes to index 0, its time in seconds
     */
    public void addPoint(long time, double val) {
        ++pointCounter;
        System.arraycopy(xpoints, 0, xpoints, 1, xpoints.length - 1);
        System.arraycopy(ypoints, 0, ypoints, 1, ypoints.length - 1);
        ypoints[0] = val;
        // Converts milliseconds to seconds, for example 1500 becomes 1.5.
        xpoints[0] = time / 1000.0;
        // Schedules one redraw per sample, and as a View call it must run on the UI thread.
        invalidate();
    }

    public void clear() {
        for (int i = 0; i < maxPoints; ++i) {
            xpoints[i] = 0;
            ypoints[i] = 0;
        }
        // No invalidate happens here, so the old curve stays on screen until the next redraw.
        pointCounter = 0;
    }

}
