package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Grid cell showing the clock time of the first alarm ring, read from the first check-in's sleep
 * report.
 */
public class AlarmRingHandler implements GridElementHandler {

    public static final String TAG = AlarmRingHandler.class.getSimpleName();

    private GridElementHandlerHelper mGridElementHandlerHelper = new GridElementHandlerHelper();

    /**
     * Check if inbound checkin list is supported
     *
     * @param checkInsList Check in elements list.
     * @return Indicated if handler supports inbound checkins (sleeptime type)
     */
    @Override
    public boolean isSupported(final List<? extends ICheckIn> checkInsList) {
        final Map<String, Object> sleepReport = mGridElementHandlerHelper.getSleepReport(checkInsList);
        return sleepReport != null && sleepReport.get("firstAlarmRingTime") != null;

    }

    /**
     * Gets first alarm ring time from inbound sleeptime checkins.
     *
     * @param checkInsList Sleep time checkins list.
     * @return GridElement.
     */
    @Override
    public GridElement getCaptionAndValue(final List<? extends ICheckIn> checkInsList) {
        final GridElement gridElement = new GridElement();
        final Map<String, Object> sleepReport = mGridElementHandlerHelper.getSleepReport(checkInsList);
        // This assumes isSupported returned true. Otherwise the report or the value is null and
        // this line throws. The value is treated as epoch milliseconds.
        final Number value = (Number) sleepReport.get("firstAlarmRingTime");

        gridElement.setName("Alarm ring");
        final SimpleDateFormat simpleDateFormat =
                DateUtils.getSimpleLocaleHourWithTimeZoneFormat(
                        ApplicationContextProvider.getApplicationContext());
        // The time is formatted in the first check-in's time zone, so the alarm shows as the
        // wall-clock time where sleep was tracked.
        simpleDateFormat.setTimeZone(checkInsList.get(0).countDateTimeZone().toTimeZone());
        gridElement.setValue(simpleDateFormat.format(value.longValue()));

        return gridElement;
    }

    /**
     * Return handler name
     */
    @Override
    public String getName() {
        return TAG;
    }
}
