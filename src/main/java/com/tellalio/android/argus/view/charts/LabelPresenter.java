/*
 * Places time-of-day labels over chart bars for a check-in span. generateLabelList turns the start
 * and stop timestamps into minutes from the start of the day, shifted by the zone's raw offset.
 * getMostDenseLabeling then tries spacings from 240 down to 4 minutes and keeps the densest
 * spacing whose labels stay at least the minimum padding apart. Each label is centred over the bar
 * that the data provider returns for its timestamp, and labels outside the provider's width are
 * dropped. setDateTimeZone must be called before generating labels, because both the offset and
 * the label timestamps read the zone.
 */
package com.tellalio.android.argus.view.charts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;

/**
 * Bar Labels presenter for given data provider presented in given chart
 */
public class LabelPresenter {

    /**
     * Supplies the chart width and the bar for a timestamp; the returned element must already have
     * a rectangle, since its centre positions the label.
     */
    public interface DataProvider {
        int getWidth();

        int getHeight();

        ChartDisplayElement getBarToDisplayByTimestamp(long timestamp);
    }

    /**
     * Label spacings in minutes, tried from the least dense to the most dense.
     */
    private static final Integer[] BRACKET_SIZE_IN_MINUTES = new Integer[]{
            240,
            120,
            90,
            60,
            30,//Half
            15,//Quarter
            10,
            6,
            5,
            4,
    };

    /**
     * rhs - lhs sorts in descending order; the values are small, so the subtraction cannot
     * overflow.
     */
    private final Comparator<Integer> decreasingComparator = new Comparator<Integer>() {
        @Override
        public int compare(Integer lhs, Integer rhs) {
            return rhs - lhs;
        }
    };

    private DataProvider dataProvider;
    /**
     * Minimum gap between neighbouring labels, 10 dp converted to pixels and truncated to an int.
     */
    private int minimumPaddingBetweenCaptions;
    private SimpleDateFormat timeFormat;
    private Paint textPaint;
    private DateTimeZone dateTimeZone;

    public LabelPresenter(DataProvider dataProvider, Context mContext) {
        this.dataProvider = dataProvider;
        this.timeFormat = DateUtils.getSimpleLocaleHourWithTimeZoneFormat(mContext);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics()));

        minimumPaddingBetweenCaptions = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, mContext.getResources().getDisplayMetrics());

        // Sorts the shared static array on every construction; the list is already descending, so
        // this only guarantees that index 0 holds the widest spacing.
        Arrays.sort(BRACKET_SIZE_IN_MINUTES, decreasingComparator);
    }

    public void setDateTimeZone(DateTimeZone mDateTimeZone) {
        this.dateTimeZone = mDateTimeZone;
        // The formatter gets the same zone, so the label text matches the minute offsets computed
        // with it.
        timeFormat.setTimeZone(mDateTimeZone.toTimeZone());
    }

    public List<ChartDisplayElement> generateLabelList(long startCheckIn, long stopCheckIn) {
        long duration = stopCheckIn - startCheckIn;

        long timestampInDays = DateUtils.countTimestampInDaysFromTimestampInMilliseconds(startCheckIn, dateTimeZone);
        long currentDayInMillis = TimeUnit.MILLISECONDS.convert(timestampInDays, TimeUnit.DAYS);

        // Minutes of the start time after the day boundary, corrected by the raw offset, which
        // excludes daylight saving. Example: a start 90 minutes past currentDayInMillis with a +60
        // minute offset gives 150.
        long minutesStart = (startCheckIn
                - currentDayInMillis
                + dateTimeZone.toTimeZone().getRawOffset()) / 1000L / 60L;

        // Integer division truncates, so a 125.9-minute span gives 125 and, with start 150,
        // minutesStop is 275.
        long durationInMinutes = duration / 1000L / 60L;
        long minutesStop = minutesStart + durationInMinutes;

        return getMostDenseLabeling(minutesStart, minutesStop, currentDayInMillis);
    }

    /**
     * Finds the most dense labeling which does not overlap other labels. When labels
     * get closer than the minimum padding the search is stopped.
     *
     * @param minutesStart     from
     * @param minutesStop      to
     * @param currentDayInMillis day beginning for minutes
     */
    private List<ChartDisplayElement> getMostDenseLabeling(long minutesStart, long minutesStop,
                                                           long currentDayInMillis) {
        List<ChartDisplayElement> previous;

        // The 240-minute spacing is the fallback and is kept even if its labels are crowded; it
        // skips the shifted search.
        previous = generateLabelList(minutesStart, minutesStop,
                BRACKET_SIZE_IN_MINUTES[0], currentDayInMillis);

        for (int i = 1; i < BRACKET_SIZE_IN_MINUTES.length; ++i) {
            int delay = BRACKET_SIZE_IN_MINUTES[i];
            List<ChartDisplayElement> current =
                    generateLabelListWithDelta(minutesStart, minutesStop, delay, currentDayInMillis);

            // Fewer than two labels yield Float.MAX_VALUE, so such a spacing always passes. The
            // first spacing that fails ends the search, and the previous spacing is returned.
            float minPadding = calculateMinPadding(current);
            if (minPadding < minimumPaddingBetweenCaptions) {
                break;
            }
            previous = current;
        }

        return previous;
    }

    /**
     * Centerizes generated labels.
     * <p>
     * Simple algorithm:
     * - set startTime delay Minutes
     * - set stopTime delay Minutes
     * - create list
     * - search label lists shifted from -delay/2 to delay/2 minutes in steps of 5 minutes
     * The search is intended to only shift times to maximize margin between borders and time labels,
     * preferring lists with more labels and then the more centered ones.
     *
     * @param minutesStart          from
     * @param minutesStop           to
     * @param delay                 delay of labels
     * @param currentDayInMillis time at 0:0:0
     * @return best list of labels centered to chart
     */
    private List<ChartDisplayElement> generateLabelListWithDelta(long minutesStart, long minutesStop,
                                                                 int delay, long currentDayInMillis) {
        int searchDeltaInMinutes = 5;
        long startTimeForDelay = getStartMinutes(minutesStart, delay);
        long endTimeForDelay = getStopMinutes(minutesStop, delay);

        List<ChartDisplayElement> mostDenseCenteredLabelList =
                generateLabelList(minutesStart, minutesStop, delay, currentDayInMillis);

        // Offsets run from -delay/2 below delay/2 in 5-minute steps. For delay 30 that is -15,
        // -10, -5, 0, 5 and 10. For delay 4 or 5, Java's -delay/2 is -2, so only the single shift
        // -2 is tried.
        for (int i = -delay / 2; i < delay / 2; i += searchDeltaInMinutes) {
            List<ChartDisplayElement> currentLabelList =
                    margin(i + startTimeForDelay, i + endTimeForDelay, delay, currentDayInMillis);
            float minPadding = calculateMinPadding(currentLabelList);

            // This uses <= while the caller uses <, so a shifted list exactly at the minimum gap
            // is skipped here but would be accepted as an unshifted list.
            if (minPadding <= minimumPaddingBetweenCaptions || currentLabelList.isEmpty()) {
                continue;
            }

            // More labels always win. The else branch runs only when the best list is at least as
            // long as a non-empty current list, so it never reads an empty list.
            if (currentLabelList.size() > mostDenseCenteredLabelList.size()) {
                mostDenseCenteredLabelList = currentLabelList;
            } else {
                float currentDiff = calculateDistanceFromBorders(currentLabelList);
                float bestDiff = calculateDistanceFromBorders(mostDenseCenteredLabelList);
                if (bestDiff > currentDiff) {
                    mostDenseCenteredLabelList = currentLabelList;
                }
            }
        }

        return mostDenseCenteredLabelList;
    }

    private float calculateDistanceFromBorders(List<ChartDisplayElement> chartDisplayElements) {
        ChartDisplayElement first = chartDisplayElements.get(0);
        ChartDisplayElement last = chartDisplayElements.get(chartDisplayElements.size() - 1);
        // Imbalance between left and right margins. Example: first left 12, last right 280 and
        // width 300 give |12 - 20| = 8; a smaller value is more centred.
        return Math.abs(first.getRectangle().left - (dataProvider.getWidth() - last.getRectangle().right));
    }

    private List<ChartDisplayElement> generateLabelList(long minutesStart, long minutesStop,
                                                        int delay, long currentDayInMillis) {
        // Rounds the start up and the stop down to multiples of delay. Example: start 150 and stop
        // 275 with delay 60 give labels from 180 to 240.
        long startTimeForDelay = getStartMinutes(minutesStart, delay);
        long endTimeForDelay = getStopMinutes(minutesStop, delay);
        return margin(startTimeForDelay, endTimeForDelay, delay, currentDayInMillis);
    }

    /**
     * Assumes labels are in ascending x order; overlapping neighbours give a negative gap.
     */
    private float calculateMinPadding(List<ChartDisplayElement> places) {
        float rv = Float.MAX_VALUE;

        for (int i = 0; i < places.size() - 1; ++i) {
            RectF current = places.get(i).getRectangle();
            RectF next = places.get(i + 1).getRectangle();

            float padding = next.left - current.right;

            if (rv > padding)
                rv = padding;
        }

        return rv;
    }



    private List<ChartDisplayElement> margin(long bestStartInMinutes, long bestStopInMinutes,
                                             long delay, long currentDayInMillis) {
        List<ChartDisplayElement> places = new ArrayList<>();

        for (long i = bestStartInMinutes; i <= bestStopInMinutes; i = i + delay) {
            // Reverses the offset used in generateLabelList to get an epoch timestamp. Example:
            // minute 180 maps to currentDayInMillis minus the raw offset plus 10,800,000 ms.
            long labelTimestamp = currentDayInMillis - dateTimeZone.toTimeZone().getRawOffset()
                    + 60 * i * 1000;

            String dateText = timeFormat.format(labelTimestamp);
            Rect textRect = calculateRectForLabel(dateText);
            RectF barRectF = dataProvider.getBarToDisplayByTimestamp(labelTimestamp).getRectangle();
            float barMiddleXPoint = (barRectF.left + barRectF.right) / 2;
            float halfWidth = (float) ((textRect.width()) / 2.);

            ChartDisplayElement data = new ChartDisplayElement();
            data.setLabel(dateText);
            // The label sits 20 px from the top, is as tall as its text bounds, and is centred on
            // the bar's middle x.
            RectF rectF = new RectF(barMiddleXPoint - halfWidth, 20, barMiddleXPoint + halfWidth, textRect.height() + 20);
            data.setRectangle(rectF);

            // Only fully visible labels are kept, so a shift that pushes an edge label past a
            // border lowers the count.
            if (rectF.left >= 0 && rectF.right <= dataProvider.getWidth()) {
                places.add(data);
            }
        }

        return places;
    }

    private Rect calculateRectForLabel(String text) {
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);

        return rect;
    }

    private long getStartMinutes(long start, long delay) {
        return start % delay != 0 ? (start / delay + 1) * delay : start;
    }

    private long getStopMinutes(long stop, long delay) {
        return stop % delay != 0 ? (stop / delay) * delay : stop;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }
}
