package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.List;
import java.util.Map;

/**
 * Grid cell showing the awake share of total sleep duration as a whole percent.
 */
public class AwakeHandler implements GridElementHandler {

    public static final String TAG = AwakeHandler.class.getSimpleName();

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
        // Both keys must be present because the value is a ratio of the two.
        return sleepReport != null &&
                sleepReport.get("awakeDuration") != null &&
                sleepReport.get("duration") != null;
    }

    /**
     * Gets awake percentage value from inbound sleeptime checkins.
     *
     * @param checkInsList Sleep time checkins list.
     * @return GridElement.
     */
    @Override
    public GridElement getCaptionAndValue(final List<? extends ICheckIn> checkInsList) {
        final GridElement gridElement = new GridElement();
        final Map<String, Object> sleepReport = mGridElementHandlerHelper.getSleepReport(checkInsList);
        final Number awakeValue = (Number) sleepReport.get("awakeDuration");
        final Number duration = (Number) sleepReport.get("duration");

        gridElement.setName("Awake");
        // Example: 30 awake out of 480 gives 6.25, which rounds to "6%". A zero duration yields
        // Infinity or NaN, and Math.round turns those into Long.MAX_VALUE or 0.
        final double awakePercentage = awakeValue.doubleValue() / duration.doubleValue() * 100.0;
        final long roundedAwakePercentage = Math.round(awakePercentage);
        gridElement.setValue(String.valueOf(roundedAwakePercentage) + "%");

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
