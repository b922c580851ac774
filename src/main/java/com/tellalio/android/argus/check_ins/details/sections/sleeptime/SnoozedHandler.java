package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.List;
import java.util.Map;

/**
 * Returns formatted snoozed count caption
 */
public class SnoozedHandler implements GridElementHandler {

    public static final String TAG = SnoozedHandler.class.getSimpleName();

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
        return sleepReport != null && sleepReport.get("snoozeCount") != null;
    }

    /**
     * Gets snoozed count from inbound checkins list.
     *
     * @param checkInsList Check in list
     * @return Snoozed count.
     */
    @Override
    public GridElement getCaptionAndValue(final List<? extends ICheckIn> checkInsList) {
        GridElement gridElement = new GridElement();
        final Map<String, Object> sleepReport = mGridElementHandlerHelper.getSleepReport(checkInsList);
        // The report must contain "snoozeCount", as isSupported verifies. A fractional value is
        // truncated by intValue().
        final Number value = (Number) sleepReport.get("snoozeCount");

        gridElement.setName("Snoozed");
        // The count serves both as the plural selector and as the format argument, so 1 and 3 pick
        // different plural forms.
        String timeFormat = ApplicationContextProvider.getApplicationContext().getResources().getQuantityString(R.plurals.unit_time, value.intValue(), value.intValue());

        gridElement.setValue(String.valueOf(timeFormat));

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
