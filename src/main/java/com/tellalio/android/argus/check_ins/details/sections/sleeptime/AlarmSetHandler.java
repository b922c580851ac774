package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

/**
 * Grid cell showing the time the alarm was set for, taken from "alarmTime" in the first check-in's
 * sleep report.
 */
public class AlarmSetHandler implements GridElementHandler {
    public static final String TAG = AlarmSetHandler.class.getSimpleName();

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
        return sleepReport != null && sleepReport.get("alarmTime") != null;
    }

    /**
     * Gets alarm set time from inbound sleeptime checkins.
     *
     * @param checkInsList Sleep time checkins list.
     * @return GridElement.
     */
    @Override
    public GridElement getCaptionAndValue(final List<? extends ICheckIn> checkInsList) {
        final GridElement gridElement = new GridElement();
        final Map<String, Object> sleepReport = mGridElementHandlerHelper.getSleepReport(checkInsList);
        // Callers must check isSupported first. A missing key gives a null Number here. The value
        // is formatted as epoch milliseconds.
        final Number value = (Number) sleepReport.get("alarmTime");

        final SimpleDateFormat simpleDateFormat =
                DateUtils.getSimpleLocaleHourWithTimeZoneFormat(
                        ApplicationContextProvider.getApplicationContext());
        // The first check-in's time zone is used, so the shown hour matches where the check-in was
        // recorded, not the device.
        simpleDateFormat.setTimeZone(checkInsList.get(0).countDateTimeZone().toTimeZone());

        gridElement.setName("Alarm set");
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
