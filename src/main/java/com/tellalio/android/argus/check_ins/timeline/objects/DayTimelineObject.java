package com.tellalio.android.argus.check_ins.timeline.objects;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import org.joda.time.DateTimeZone;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The tile that closes a day of the timeline: the day of the month over the weekday and month
 * ("12" over "MON, MAR"). Type "date", no subtype; it cannot be tapped and sorts after every
 * other tile of its day.
 */
public class DayTimelineObject extends TitleSubtitleTimelineObject {
    private static final long MILLISECONDS_IN_DAY = 24L * 60 * 60 * 1000;

    private final List<ICheckIn> mCheckIns;
    private final long mTimestampInDays;

    /** Today's tile, for a day without check-ins. */
    public DayTimelineObject() {
        this(Collections.<ICheckIn>emptyList(), DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null));
    }

    /** The tile of the day of these check-ins. */
    public DayTimelineObject(List<ICheckIn> checkIns) {
        // The day comes from the first check-in in the list, not the newest. A null or empty list
        // falls back to today.
        this(checkIns, checkIns != null && !checkIns.isEmpty() ? checkIns.get(0).countTimestampInDays()
                : DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null));
    }

    private DayTimelineObject(List<ICheckIn> checkIns, long timestampInDays) {
        // The id is "date:" plus the day number, and no check-in is passed, so the getters below
        // replace the base ones that would return null or 0.
        super("date:", String.valueOf(timestampInDays), null, null, null);
        mCheckIns = checkIns != null ? checkIns : Collections.<ICheckIn>emptyList();
        mTimestampInDays = timestampInDays;
        // Day number times milliseconds per day is midnight UTC of that day; day 1 gives
        // 86,400,000 ms, 2 Jan 1970. Both formats use UTC so the device zone cannot move the shown
        // date to a neighbouring day.
        final Date day = new Date(timestampInDays * MILLISECONDS_IN_DAY);
        final SimpleDateFormat dayOfMonth = new SimpleDateFormat("d", Locale.getDefault());
        final SimpleDateFormat weekdayAndMonth = new SimpleDateFormat("EEE, MMM", Locale.getDefault());
        dayOfMonth.setTimeZone(TimeZone.getTimeZone("UTC"));
        weekdayAndMonth.setTimeZone(TimeZone.getTimeZone("UTC"));
        mTitle = dayOfMonth.format(day);
        mSubtitle = weekdayAndMonth.format(day).toUpperCase(Locale.getDefault());
    }

    @Override
    public ICheckIn getAssociatedCheckIn() {
        return null;
    }

    @Override
    public List<ICheckIn> getAssociatedCheckIns() {
        return mCheckIns;
    }

    @Override
    public String getType() {
        return "date";
    }

    @Override
    public String getSubtype() {
        return null;
    }

    @Override
    public long getTimestampInDays() {
        return mTimestampInDays;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public long getTimestamp() {
        // Always 0; this tile has no check-in time.
        return 0L;
    }
}
