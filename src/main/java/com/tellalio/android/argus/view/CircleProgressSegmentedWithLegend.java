/*
 * Draws a segmented progress circle with a text label beside each segment, all inside one frame.
 * setSegments gives the segment angles to the inner circle. It also swaps the old label views for
 * freshly inflated hidden ones and flags them for placement. onLayout then sizes the circle and
 * fills in each label's text, and a posted step positions each label once it has its own size and
 * makes it visible. Progress, colour, animation and the inner text views are passed straight
 * through to the inner circle.
 */
package com.tellalio.android.argus.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.fragment.CircleProgressSegment;
import com.tellalio.android.argus.utils.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircleProgressSegmentedWithLegend extends FrameLayout implements SegmentedProgressView<CircleProgressSegment> {

    //Always between 0..1
    private static final double INNER_CIRCLE_SIZE_PERCENT = 0.7;
    /**
     * Set in initializeViews by every constructor, so it is present before any delegating call.
     */
    private CircleProgressSegmented mCircle;
    /**
     * Labels currently added as children, keyed by the segment they describe; cleared and refilled
     * by setSegments and walked in onLayout.
     */
    private Map<CircleProgressSegment,View> mSegments = new HashMap<>();
    /**
     * Set by setSegments so the next onLayout places labels even when the frame's bounds did not
     * change; cleared once they are set up.
     */
    private boolean mLabelsNeedPlacing;
    /**
     * Kept from construction because labels are inflated later, in setSegments.
     */
    private Context mContext;

    public CircleProgressSegmentedWithLegend(Context context) {
        super(context);
        initializeViews(context);
    }

    public CircleProgressSegmentedWithLegend(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public CircleProgressSegmentedWithLegend(Context context, AttributeSet attrs,
                                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CircleProgressSegmentedWithLegend(Context context, AttributeSet attrs, int defStyleAttr,
                                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    @Override
    public synchronized void setSegments(CircleProgressSegment... segments) {

        // Labels are built from the list returned by CircleProgressLabelsSpreader.convertSegments,
        // while the circle below is given the segments exactly as passed.
        List<CircleProgressSegment> recalculateSegments = CircleProgressLabelsSpreader.convertSegments(50, 310, Arrays.asList(segments));
        // Old labels are removed from the view tree before the map is cleared; otherwise they
        // would stay on screen with no entry left to reach them.
        for(View view : mSegments.values()) {
            removeView(view);
        }
        mSegments.clear();
        setSegmentsOnCircle(Arrays.asList(segments));

        for (CircleProgressSegment segment: recalculateSegments) {
            // Inflated without attaching and then added explicitly; it stays INVISIBLE until
            // placeLabel has positioned it, so it never shows at its unpositioned spot.
            View label = LayoutInflater.from(mContext).inflate(R.layout.circle_progress_legend_labels, this, false);
            label.setVisibility(INVISIBLE);
            addView(label);
            mSegments.put(segment, label);
        }
        // forceLayout marks this view for layout so the next pass runs onLayout, where the flag
        // makes the new labels get placed.
        mLabelsNeedPlacing = true;
        forceLayout();
    }

    private void setSegmentsOnCircle(List<CircleProgressSegment> segments) {
        // Only each segment's angle reaches the circle, boxed into an Integer array in the given
        // order.
        List<Integer> angles = new ArrayList<Integer>();
        for(CircleProgressSegment segment : segments) {
            angles.add(segment.angle);
        }
        Integer[] anglesArr = new Integer[angles.size()];
        angles.toArray(anglesArr);
        mCircle.setSegments(anglesArr);
    }

    private static String getCaloriesText(CircleProgressSegment segment) {
        // Example: calories 350 gives "350 cal"; the %d conversion requires calories to be an
        // integer type.
        return String.format("%d cal", segment.calories);
    }

    private static String getCaloriesMealType(CircleProgressSegment segment) {
        return TextUtils.capitalise(segment.mealType);
    }

    private void initializeViews(Context context) {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with this frame as the attached parent, so the circle becomes a child here.
        View view = inflater.inflate(R.layout.circle_progress_with_legend, this);
        mCircle = (CircleProgressSegmented) view.findViewById(R.id.segmented_circle);
        mCircle.mThicknessFraction = 18;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after a size change or after setSegments; any other re-layout leaves the labels
        // where they are.
        if (changed || mLabelsNeedPlacing) {
            // Example: a 1000x600 frame gives min 600 * 0.7 = 420, so the circle is 420x420,
            // top-aligned and horizontally centred.
            int diameter = roundToInt(getGraphCircleDiameter());
            FrameLayout.LayoutParams graphCircleLayoutParams = new FrameLayout.LayoutParams(
                    diameter,
                    diameter,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL
            );
            mCircle.setLayoutParams(graphCircleLayoutParams);

            for (Map.Entry<CircleProgressSegment,View> segments : mSegments.entrySet()) {
                setUpLabel(segments.getKey(), segments.getValue(), diameter);
            }
            mLabelsNeedPlacing = false;
        }
    }

    private double getGraphCircleDiameter() {
        return Math.min(getHeight(), getWidth()) * INNER_CIRCLE_SIZE_PERCENT;
    }

    private void setUpLabel(final CircleProgressSegment segment, final View labelsView, final int diameter) {
        final TextView labelTop = (TextView) labelsView.findViewById(R.id.label_top);
        final TextView labelBottom = (TextView) labelsView.findViewById(R.id.label_bottom);
        labelTop.setText(getCaloriesText(segment));
        labelBottom.setText(getCaloriesMealType(segment));

        // Placement is posted rather than done now because it needs the label's own width and
        // height, known only after the current layout pass; requestLayout then applies the new
        // padding.
        labelsView.post(new Runnable() {
            @Override
            public void run() {
                placeLabel(labelsView, diameter, segment);
                requestLayout();
            }
        });
    }

    private void placeLabel(View labelsView, int diameter, CircleProgressSegment segment) {
        // Matches the horizontal centring set in onLayout: width 1000 and diameter 420 give
        // circleLeft 290.
        int circleLeft = (getWidth() - diameter) / 2;
        Point location = CircleProgressMath.calculateLabelLocation(
                circleLeft,
                diameter,
                segment.angle,
                labelsView.getHeight(),
                labelsView.getWidth());
        // The computed point is applied as left and top padding, so the label's content is offset
        // by it inside the label view.
        labelsView.setPadding(location.x, location.y, 0, 0);
        labelsView.setVisibility(VISIBLE);
    }

    @Override public void setProgress(float progress) {
        mCircle.setProgress(progress);
    }

    @Override
    public void setColorFrom(int colorFrom) {
        mCircle.setColorFrom(colorFrom);
    }

    @Override public float getProgress() {
        return mCircle.getProgress();
    }

    /**
     * The blank color you want to display in the remaining unfilled part of the circle
     */
    @Override
    public void setBlankProgressColor(@ColorRes int colorRes) {
        mCircle.setBlankProgressColor(colorRes);
    }

    /**
     * Animate to a certain progress
     *
     * @param progressTo      the target progress
     */
    @Override
    public void animateTo(float progressTo, int animationLength) {
        mCircle.animateTo(progressTo, animationLength);
    }

    @Override
    public TextView getUpperText() {
        return mCircle.getUpperText();
    }

    @Override
    public TextView getLowerText() {
        return mCircle.getLowerText();
    }

    @Override
    public void setColorTo(int colorTo) {
        mCircle.setColorTo(colorTo);
    }

    private static int roundToInt(double d) {
        // Math.round(double) yields a long, so 419.6 becomes 420 before narrowing to int.
        return Long.valueOf(Math.round(d)).intValue();
    }
}
