/*
 * Converts the profile of a steps check-in into sorted StepsChartElement values with absolute
 * timestamps. An adapter then groups these into 24 one-hour buckets from the check-in's local
 * midnight and turns the buckets into bars and labels. prepareData must run before generateBars,
 * and generateBars before getBarToDisplayByTimestamp, which reads the bars kept from the last
 * generation. Hour start times, summed steps and bar rectangles share one index, so bar i, bucket
 * i and sumValuesToPosition(i) all refer to the same hour.
 */
package com.tellalio.android.argus.view.charts.steps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.view.charts.BarGraphAdapter;
import com.tellalio.android.argus.view.charts.BarGraphDataLoadStrategy;
import com.tellalio.android.argus.view.charts.ChartDisplayElement;
import com.tellalio.android.argus.view.charts.LabelPresenter;
import com.tellalio.android.argus.view.charts.Timestamp;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the "steps_profile" property of a day's "steps" check-in (entries [time since the day's
 * start in ms, steps, ...]) into one bar per hour of the day.
 */
public class StepsBarGraphLoadStrategy extends BarGraphDataLoadStrategy<StepsBarGraphLoadStrategy.StepsChartElement> {

    /**
     * Steps counted at a moment (absolute timestamp).
     */
    public static class StepsChartElement extends Timestamp implements Comparable<StepsChartElement> {
        private int mSteps;

        public int getSteps() {
            return mSteps;
        }

        public void setSteps(int steps) {
            mSteps = steps;
        }

        @Override
        public int compareTo(StepsChartElement another) {
            return Long.compare(getTimestamp(), another.getTimestamp());
        }
    }

    @Override
    public String getHandledType() {
        // Selects check-ins of type "steps"; getPropertyName names the property that holds their
        // entries.
        return "steps";
    }

    @Override
    public String getPropertyName() {
        return "steps_profile";
    }

    @Override
    public List<StepsChartElement> convertCheckInFragmentToChartElement(ICheckIn checkIn, List list, UserProfile user) throws Exception {
        final List<StepsChartElement> elements = new ArrayList<>();

        // A missing property yields an empty list, not an error.
        if (list == null) {
            return elements;
        }
        final long dayStart = dayStart(checkIn);

        for (Object entry : list) {
            // Entries that are not lists or have fewer than two values are skipped, and values
            // after the second are ignored.
            if (entry instanceof List && ((List) entry).size() > 1) {
                final List values = (List) entry;
                final StepsChartElement element = new StepsChartElement();
                // Offsets are relative to the day start, so an entry [5400000, 120] becomes 120
                // steps at 01:30 that day; a value that is not a Number makes the cast throw, and
                // the exception reaches the caller.
                element.setTimestamp(dayStart + ((Number) values.get(0)).longValue());
                element.setSteps(((Number) values.get(1)).intValue());
                elements.add(element);
            }
        }
        // Sorting by timestamp hands callers the elements in time order, whatever order the
        // entries arrived in.
        Collections.sort(elements);
        return elements;
    }

    static long dayStart(ICheckIn checkIn) {
        // Uses the check-in's own zone when it has one and the device default otherwise, so
        // without a zone the day start depends on the device.
        final DateTimeZone zone = checkIn.countDateTimeZone() != null ? checkIn.countDateTimeZone() : DateTimeZone.getDefault();
        // A check-in at 14:30 local time yields that day's 00:00 in the same zone, as epoch
        // milliseconds.
        return new DateTime(checkIn.getTimeStamp(), zone).withTimeAtStartOfDay().getMillis();
    }

    @Override
    public BarGraphAdapter getAdapter(Context context) {
        return new StepsBarGraphAdapter(context);
    }

    /**
     * One bar per hour of the day, as tall as its share of the busiest hour.
     */
    private static class StepsBarGraphAdapter extends BarGraphAdapter<StepsChartElement> implements LabelPresenter.DataProvider {

        private static final int HOURS = 24;
        private static final long HOUR_IN_MILLIS = 60L * 60 * 1000;

        private final LabelPresenter mLabelPresenter;
        /**
         * One bucket per hour, rebuilt on every prepareData call.
         */
        private final List<StepsChartElement> mHours = new ArrayList<>(HOURS);
        /**
         * Bars from the last generateBars call, indexed like mHours; it stays empty until then, so
         * lookups return null.
         */
        private List<ChartDisplayElement> mBars = new ArrayList<>();
        private long mDayStart;

        StepsBarGraphAdapter(Context context) {
            super(context);
            mLabelPresenter = new LabelPresenter(this, context);
        }

        @Override
        public void prepareData(ICheckIn checkIn, List<StepsChartElement> elements) {
            // Labels are formatted in the check-in's zone.
            mLabelPresenter.setDateTimeZone(checkIn.countDateTimeZone());
            mDayStart = dayStart(checkIn);
            // Clearing first lets the adapter be reused for another day without earlier steps
            // carrying over.
            mHours.clear();

            for (int i = 0; i < HOURS; ++i) {
                final StepsChartElement hour = new StepsChartElement();
                hour.setTimestamp(mDayStart + i * HOUR_IN_MILLIS);
                mHours.add(hour);
            }
            if (elements != null) {
                for (StepsChartElement element : elements) {
                    // An element 90 minutes after midnight gives index 1; several elements in the
                    // same hour are summed.
                    final int index = (int) ((element.getTimestamp() - mDayStart) / HOUR_IN_MILLIS);

                    // Indices outside 0..23, such as those of elements from the next day, are
                    // dropped.
                    if (index >= 0 && index < HOURS) {
                        mHours.get(index).setSteps(mHours.get(index).getSteps() + element.getSteps());
                    }
                }
            }
        }

        @Override
        public List<ChartDisplayElement> generateBars() {
            final List<ChartDisplayElement> bars = new ArrayList<>(HOURS);
            // Each hour gets an equal slice of the width, inset on both sides by
            // INTERVAL_PADDING_WEIGHT times that slice.
            final float barWidth = getWidth() / (float) HOURS;
            final float padding = INTERVAL_PADDING_WEIGHT * barWidth;
            final float bottom = getHeight() - mGraphTextPadding - 30f;
            int max = 0;

            for (StepsChartElement hour : mHours) {
                max = Math.max(max, hour.getSteps());
            }
            for (int i = 0; i < mHours.size(); ++i) {
                // Heights are relative to the busiest hour; when every hour is zero, all shares
                // are 0 instead of dividing by zero.
                final float share = max > 0 ? mHours.get(i).getSteps() / (float) max : 0f;
                // Every bar is at least mPlaceHolderHeight tall; with bottom 300, placeholder 10
                // and share 0.25, top is 300 - 10 - 0.25 * 290 = 217.5.
                final float top = bottom - mPlaceHolderHeight - share * (bottom - mPlaceHolderHeight);
                final ChartDisplayElement bar = new ChartDisplayElement();
                bar.setRectangle(new RectF(i * barWidth + padding, top, (i + 1) * barWidth - padding, bottom));
                bar.setColor(Color.WHITE);
                bars.add(bar);
            }
            // Kept so getBarToDisplayByTimestamp can look bars up by index.
            mBars = bars;
            return bars;
        }

        @Override
        public List<ChartDisplayElement> generateLabels() {
            // Labels span the 24 hours from the day start.
            return mLabelPresenter.generateLabelList(mDayStart, mDayStart + HOURS * HOUR_IN_MILLIS);
        }

        @Override
        public SimpleDateFormat getTimeFormat() {
            return mLabelPresenter.getTimeFormat();
        }

        @Override
        public Paint getTextPaint() {
            return mLabelPresenter.getTextPaint();
        }

        @Override
        public int getIndicatorPositionOnEventTouchUp(MotionEvent event) {
            // The indicator position is the touch's x coordinate in pixels.
            return (int) event.getX();
        }

        /**
         * @return the hour's start ("timestamp") and its steps ("steps").
         */
        @Override
        public Map<String, Number> sumValuesToPosition(int position) {
            // position is an hour index; outside 0..23, including before any prepareData call,
            // null is returned.
            if (position < 0 || position >= mHours.size()) {
                return null;
            }
            final Map<String, Number> values = new HashMap<>(2);
            values.put("timestamp", mHours.get(position).getTimestamp());
            values.put("steps", mHours.get(position).getSteps());
            return values;
        }

        @Override
        public int getSelectionInitialPosition() {
            // The selection starts at the horizontal middle of the graph, in pixels.
            return getWidth() / 2;
        }

        @Override
        public int getNumberOfIntervals() {
            return HOURS;
        }

        @Override
        public ChartDisplayElement getBarToDisplayByTimestamp(long timestamp) {
            // Finds the hour bucket nearest the timestamp, then returns the bar at the same index.
            final int index = getBarIndexNearestToTimestamp(timestamp, mHours);
            return index >= 0 && index < mBars.size() ? mBars.get(index) : null;
        }

        @Override
        public int getWidth() {
            // Width and height come from the base adapter's graphViewWidth and graphViewHeight
            // fields.
            return graphViewWidth;
        }

        @Override
        public int getHeight() {
            return graphViewHeight;
        }
    }
}
