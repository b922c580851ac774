/*
 * Base for adapters that turn timestamped data into bars and labels for BarGraph. BarGraph passes
 * its size through onSizeChanged before calling generateBars and generateLabels, so subclasses can
 * read getWidth and getHeight there. BarGraph calls sumValuesToPosition with a bar index,
 * OUT_OF_BOUNDS, or the interval count. The constructor converts a 6 dp placeholder height and a 3
 * dp text padding into pixels.
 */
package com.tellalio.android.argus.view.charts;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Adapter generating Bars and Labels
 * @see BarGraph
 */
public abstract class BarGraphAdapter<T extends Timestamp> {
    /**
     * Index for a touch left of the first bar's centre; the nearest-timestamp search also returns
     * it for an empty scope.
     */
    public static final int OUT_OF_BOUNDS = -1;
    protected Context mContext;
    /**
     * The starting value 6 is overwritten in the constructor with the pixel value for 6 dp.
     */
    protected float mPlaceHolderHeight = 6;
    protected float mGraphTextPadding;
    protected static final float INTERVAL_PADDING_WEIGHT = 0.2f;

    /**
     * Stays zero until BarGraph reports a size.
     */
    protected int graphViewWidth = 0;
    protected int graphViewHeight = 0;

    public BarGraphAdapter(Context mContext) {
        this.mContext = mContext;
        this.mPlaceHolderHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 6, mContext.getResources().getDisplayMetrics());

        mGraphTextPadding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 3, mContext.getResources().getDisplayMetrics());
    }

    public void onSizeChanged(int width, int height){
        graphViewWidth = width;
        graphViewHeight= height;
    }

    public int getHeight(){
        return graphViewHeight;
    }

    public int getWidth(){
        return graphViewWidth;
    }

    public abstract void prepareData(ICheckIn tripResponse, List<T> tripStepsProfile);

    public abstract List<ChartDisplayElement> generateBars();

    public abstract List<ChartDisplayElement> generateLabels();

    public abstract SimpleDateFormat getTimeFormat();

    public abstract Paint getTextPaint();

    public abstract int getIndicatorPositionOnEventTouchUp(MotionEvent event);

    @Nullable
    public abstract Map<String, Number> sumValuesToPosition(int mSelectionPosition);

    public abstract int getSelectionInitialPosition();

    public abstract int getNumberOfIntervals();

    /**
     * In the {@param scope} finds index of the scope element at which the difference
     * between {@param timestamp} and {@link Timestamp#getTimestamp()} value is least.
     *
     * @param timestamp selection value
     * @param scope     scope from which value has to be selected
     * @return index of scope element which minimize the difference
     */
    protected int getBarIndexNearestToTimestamp(long timestamp, List<? extends Timestamp> scope) {
        // Example: scope timestamps 100, 200 and 300 with target 240 give differences 140, 40 and
        // 60, so index 1. The strict comparison keeps the earlier element on ties, so target 150
        // gives index 0.
        long minTimestampDifference = Long.MAX_VALUE;
        int barIndex = OUT_OF_BOUNDS;
        for (int i = 0; i < scope.size(); ++i) {
            Timestamp barValue = scope.get(i);
            Long timestampDifference = Math.abs(barValue.getTimestamp() - timestamp);

            if (minTimestampDifference > timestampDifference) {
                minTimestampDifference = timestampDifference;
                barIndex = i;
            }
        }
        return barIndex;
    }
}
