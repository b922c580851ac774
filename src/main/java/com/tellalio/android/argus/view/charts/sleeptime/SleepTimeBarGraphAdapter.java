/*
 * Turns a sleep report check-in into 61 bars. prepareData reads the report's start and end, splits
 * that span into 61 equal buckets and adds each chart element's percent to the bucket its
 * timestamp falls in. generateBars then spreads the buckets across the view width, derives each
 * bar's top edge and color from the bucket mean, and keeps the resulting list. Labels, text paint
 * and time format come from a LabelPresenter that calls back into this adapter as its data
 * provider. prepareData must run before generateBars, and generateBars before
 * getBarToDisplayByTimestamp, which indexes into the stored bars.
 */
package com.tellalio.android.argus.view.charts.sleeptime;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.charts.BarGraphAdapter;
import com.tellalio.android.argus.view.charts.ChartDisplayElement;
import com.tellalio.android.argus.view.charts.LabelPresenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SleepTimeBarGraphAdapter extends BarGraphAdapter<SleepTimeChartElement>
        implements LabelPresenter.DataProvider {

    private String VIEW_LOG_TAG = SleepTimeBarGraphAdapter.class.getSimpleName();

    /**
     * Bars from the latest generateBars call; it stays empty until then, and
     * getBarToDisplayByTimestamp reads from it.
     */
    private ArrayList<ChartDisplayElement> mChartDisplayElements;

    private LabelPresenter mLabelPresenter;

    /**
     * Report span in epoch milliseconds, set by prepareData and read by generateLabels.
     */
    private Long startTimeLong;
    private Long endTimeLong;

    /**
     * Holds one entry per interval after prepareData, where entry i starts at start + i ×
     * interval; it is reused and cleared on each call.
     */
    private final ArrayList<SleepTimeMeasurement> sleepTimeMeasurements;

    public SleepTimeBarGraphAdapter(Context context) {
        super(context);
        mChartDisplayElements = new ArrayList<>();
        sleepTimeMeasurements = new ArrayList<>();
        mLabelPresenter = new LabelPresenter(this, context);
    }

    @Override
    public int getNumberOfIntervals() {
        // Fixed bucket and bar count; the index handling in prepareData keeps every position
        // within 0..60.
        return 61;
    }

    @Override
    public void prepareData(ICheckIn checkIn, List<SleepTimeChartElement> stepsProfiles) {
        mLabelPresenter.setDateTimeZone(checkIn.countDateTimeZone());

        startTimeLong = getLongValueOrNull(checkIn, "start");
        endTimeLong = getLongValueOrNull(checkIn, "end");

        // if start or end not present fallback to checkin start
        if (startTimeLong == null) {
            startTimeLong = checkIn.getStart();
        }
        if (endTimeLong == null) {
            // A missing end falls back to the check-in start rather than the report start, so the
            // span can come out zero or negative.
            endTimeLong = checkIn.getStart();
        }

        Date startTime = new Date(startTimeLong);
        Date endTime = new Date(endTimeLong);

        long startEndTimeDiff = endTime.getTime() - startTime.getTime();
        // Integer division. Example: a span of 6,100,000 ms gives 100,000 ms per bucket; a span
        // under 61 ms gives 0, and every measurement then goes to the first bucket.
        long intervalTimeDiff = startEndTimeDiff / getNumberOfIntervals();

        // Rebuilt before the empty-data return, so data from an earlier check-in never carries
        // over and an empty report still yields 61 empty buckets.
        sleepTimeMeasurements.clear();
        for (int i = 0; i < getNumberOfIntervals(); i++) {
            SleepTimeMeasurement sleepTimeMeasurement = new SleepTimeMeasurement();
            // calculate the time after this offset value (in milliseconds)
            sleepTimeMeasurement.addTimestamp(startTime.getTime()
                    + i * intervalTimeDiff);
            sleepTimeMeasurements.add(sleepTimeMeasurement);
        }

        // return if not data to display
        if (stepsProfiles == null || stepsProfiles.isEmpty()) {
            return;
        }

        // Bucket positions are measured from the report start, matching the bucket timestamps.
        long firsItemTimestamp = startTimeLong;

        for (SleepTimeChartElement stepsProfile : stepsProfiles) {

            int measurementIndex;

            long datasetTimeDiff = stepsProfile.getTimestamp() - firsItemTimestamp;

            // Example: with a 100,000 ms interval, an element 250,000 ms after start goes to
            // bucket 2. A zero interval sends everything to bucket 0 and avoids dividing by zero.
            measurementIndex = intervalTimeDiff == 0 ? 0 : (int) (datasetTimeDiff / intervalTimeDiff);

            //position can be lower than zero
            if (measurementIndex < 0) {
                measurementIndex = 0;
                Log.e(VIEW_LOG_TAG, "Counted position " + measurementIndex + " is invalid " +
                        "for check in " + checkIn);
            }

            //position can be greater than size of intervals
            else if (measurementIndex > getNumberOfIntervals()) {
                measurementIndex = getNumberOfIntervals() - 1;
                Log.e(VIEW_LOG_TAG, "Counted position " + measurementIndex + " is invalid " +
                        "for check in " + checkIn);
            }

            //position can be equals to size of intervals
            else if (measurementIndex == getNumberOfIntervals()) {
                // An element at or just past the end computes to 61 and is folded into the last
                // bucket, without logging.
                measurementIndex = getNumberOfIntervals() - 1;
            }

            // Elements that share a bucket are averaged later through getMeanPercent.
            sleepTimeMeasurements.get(measurementIndex).addMeasurement(stepsProfile.getPercent());
        }
    }

    @Override
    public List<ChartDisplayElement> generateLabels() {
        return mLabelPresenter.generateLabelList(startTimeLong, endTimeLong);
    }


    @Nullable
    private Long getLongValueOrNull(ICheckIn checkIn, String propertyName) {
        Object value = null;
        if (checkIn.containsProperty("sleepreport")) {
            Map<String, Object> object = checkIn.getPropertyAsMap("sleepreport");
            value = object.get(propertyName);
        }
        else if (checkIn.containsProperty(propertyName)) {
            value = checkIn.getProperty(propertyName);
        }

        if (value != null) {
            if (value instanceof Long) {
                return (Long) value;
            } else if (value instanceof Date) {
                return ((Date) value).getTime();
            }
        }
        return null;
    }

    @Override
    public List<ChartDisplayElement> generateBars() {
        final ArrayList<ChartDisplayElement> rv = new ArrayList<>();

        // Each of the 61 slots gets an equal share of the width, with 20% left as a gap on each
        // side. Example: 610 px gives 10 px slots with 6 px wide bars.
        final float barWidth = ((float) getWidth()) / getNumberOfIntervals();
        final float barPadding = (float) (0.2f * barWidth);

        // Carries the last bar's height forward so that empty buckets continue it.
        float previousPercent = -1;

        int barsAmount = sleepTimeMeasurements.size();
        //bottom padding below the bars
        float heightOffset = mGraphTextPadding + 30f;

        for (int i = 0; i < barsAmount; i++) {
            SleepTimeMeasurement sleepTimeMeasurement = sleepTimeMeasurements.get(i);
            // Inverted because it scales the top edge: a mean of 1.0 gives 0, a bar reaching the
            // top of the view, while a mean of 0 gives 1, a bar only the placeholder height tall.
            float currentPercent = 1f - sleepTimeMeasurement.getMeanPercent();
            ChartDisplayElement newDisplayElement = new ChartDisplayElement();

            float percent;
            //if no value for this bar then draw this bar with previous percent
            //if this is the first value then draw bar at the bottom
            if (sleepTimeMeasurement.getAmount() == 0 && i != 0) {
                percent = previousPercent;
            } else {
                percent = currentPercent;
            }

            previousPercent = percent;

            newDisplayElement.setRectangle(new RectF(i * barWidth + barPadding,
                    (getHeight() - mPlaceHolderHeight - heightOffset) * percent,
                    i * barWidth + barWidth - barPadding, getHeight() - heightOffset));

            //if no value for this bar then draw this bar with previous color
            //if this is the first value then draw bar as transparent
            int color;
            if (sleepTimeMeasurement.getAmount() == 0) {
                if (!rv.isEmpty()) {
                    color = rv.get(rv.size() - 1).getColor();
                } else {
                    color = ContextCompat.getColor(mContext, R.color.transparent);
                }
            } else {
                // The thresholds act on the inverted value, so a mean above 0.9 is orange, above
                // 0.4 green, and anything else blue.
                if (percent < 0.1) {
                    color = ContextCompat.getColor(mContext, R.color.chart_orange);
                } else if (percent < 0.6) {
                    color = ContextCompat.getColor(mContext, R.color.chart_sleeptime_green);
                } else {
                    color = ContextCompat.getColor(mContext, R.color.chart_sleeptime_blue);
                }
            }

            newDisplayElement.setColor(color);

            rv.add(newDisplayElement);
        }
        // Stored so getBarToDisplayByTimestamp can map a bucket index to its bar.
        mChartDisplayElements = rv;
        return rv;
    }

    @Override
    public Paint getTextPaint() {
        return mLabelPresenter.getTextPaint();
    }

    @Override
    @Nullable
    public Map<String, Number> sumValuesToPosition(int position) {
        // Position is a bucket index. The result is null when the index is out of range or the
        // buckets are still empty; otherwise it holds the bucket's start time and mean percent.
        Map<String, Number> response = null;
        if (!sleepTimeMeasurements.isEmpty()
                && position < sleepTimeMeasurements.size() && position >= 0) {
            SleepTimeMeasurement timeMeasurement = sleepTimeMeasurements.get(position);
            response = new HashMap<>(2);
            response.put("timestamp", timeMeasurement.getTimestamp());
            response.put("mean_percent", timeMeasurement.getMeanPercent());
        }
        return response;
    }

    @Override
    public SimpleDateFormat getTimeFormat() {
        return mLabelPresenter.getTimeFormat();
    }

    @Override
    public int getIndicatorPositionOnEventTouchUp(MotionEvent event) {
        // Raw touch x in pixels, truncated toward zero.
        return (int) event.getX();
    }

    @Override
    public int getSelectionInitialPosition() {
        // Starts the selection a quarter of the way across the view.
        return getWidth() / 4;
    }

    @Override
    public ChartDisplayElement getBarToDisplayByTimestamp(long timestamp) {
        // The bucket index is used directly on the bar list; this lines up because generateBars
        // makes one bar per bucket in the same order.
        int barIndex = getBarIndexNearestToTimestamp(timestamp, sleepTimeMeasurements);
        return mChartDisplayElements.get(barIndex);
    }

    @Override
    public int getWidth() {
        return graphViewWidth;
    }

    @Override
    public int getHeight() {
        return graphViewHeight;
    }
}
