/*
 * Draws the base progress ring and then a marker at each segment angle, with angles counted
 * clockwise from twelve o'clock. setSegments replaces the stored angles without invalidating, so
 * new markers appear on the next draw. onDraw iterates over a copy of the list. Each marker is a
 * filled dot in the blank color, slightly wider than the ring, and every marker except the last
 * also gets a thin half-circle outline.
 */
package com.tellalio.android.argus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CircleProgressSegmented extends CircleProgress implements SegmentedProgressView<Integer> {

    /**
     * Segment angles in degrees, kept in the order given to setSegments; the last entry gets no
     * outline arc.
     */
    private final List<Integer> mSegments = new ArrayList<>();
    private Context mContext;

    public CircleProgressSegmented(Context context) {
        super(context);
        this.mContext = context;
    }

    public CircleProgressSegmented(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public CircleProgressSegmented(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    public CircleProgressSegmented(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.mContext = context;
    }

    @Override
    public TextView getUpperText() {
        return upperTextView;
    }

    @Override
    public TextView getLowerText() {
        return lowerTextView;
    }

    @Override
    public synchronized void setSegments(Integer... segments) {
        mSegments.clear();
        for(int segment : segments) {
            mSegments.add(segment);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float strokeWidth = getProgressWidth();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Outline arcs use an eighth of the ring's stroke width.
        paint.setStrokeWidth(strokeWidth / 8);
        paint.setColor(blankProgressColor);

        // An empty list gives a lastIndex of -1; the loop below then draws nothing.
        int lastIndex = mSegments.size() - 1;
        int i = 0;
        for (Integer segmentAngle : new ArrayList<>(mSegments)) {
            boolean isLast = i == lastIndex;
            drawSegment(canvas, strokeWidth, segmentAngle, paint, isLast);
            i++;
        }
    }

    private void drawSegment(Canvas canvas,
                             float progressStrokeWidth,
                             int segmentAngle,
                             Paint paint,
                             boolean isLastSegment) {

        // Uses the same rect as the parent's ring, so marker centers fall on the middle of the
        // stroke. Example: segment 90 normalizes to 0 and lands at three o'clock.
        RectF base = getRectangle(progressStrokeWidth / 2);

        final float normalizedSegmentAngle = CircleProgressMath.normalizeAngle(segmentAngle);
        Point center = CircleProgressMath.onCircumference(base, normalizedSegmentAngle);

        // The marker square is 1.1 times the stroke width, so a 20px ring gets 22px markers.
        RectF circleRectangle = CircleProgressMath.squareOfSize(center, progressStrokeWidth * 1.1f);
        final float twoStepsTwelveOClock = normalizedSegmentAngle;

        if (!isLastSegment) {
            final int halfCycle = 180;
            // Sweeps 180 degrees clockwise on the marker's small circle, starting at the marker's
            // own angle, which outlines one half of it.
            canvas.drawArc(circleRectangle, twoStepsTwelveOClock, halfCycle, false, paint);
        }

        drawCircle(canvas, circleRectangle);
    }

    private void drawCircle(Canvas canvas, RectF circleRectangle) {
        Paint circlePaint = new Paint();

        circlePaint.setColor(blankProgressColor);
        circlePaint.setAntiAlias(true);

        float c_x = circleRectangle.centerX();
        float c_y = circleRectangle.centerY();
        // The dot radius is 3px less than the square's half-width.
        float radius = circleRectangle.width() / 2 - 3;
        canvas.drawCircle(c_x, c_y, radius, circlePaint);
    }
}
