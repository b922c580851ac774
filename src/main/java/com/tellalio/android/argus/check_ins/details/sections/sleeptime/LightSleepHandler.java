package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.List;
import java.util.Map;

/**
 * Grid cell showing the light-sleep share of total duration.
 */
public class LightSleepHandler implements GridElementHandler {

    public static final String TAG = LightSleepHandler.class.getSimpleName();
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
        return sleepReport != null &&
                sleepReport.get("lightDuration") != null &&
                sleepReport.get("duration") != null;
    }

    /**
     * Gets light sleep percentage value from inbound sleeptime checkins.
     *
     * @param checkInsList Sleep time checkins list.
     * @return GridElement.
     */
    @Override
    public GridElement getCaptionAndValue(final List<? extends ICheckIn> checkInsList) {
        final GridElement gridElement = new GridElement();
        final Map<String, Object> sleepReport = mGridElementHandlerHelper.getSleepReport(checkInsList);
        final Number lightDuration = (Number) sleepReport.get("lightDuration");
        gridElement.setName("Light Sleep");
        final Number duration = (Number) sleepReport.get("duration");
        // Example: 250 out of 400 gives 62.5, which Math.round turns into "63%". A zero duration
        // is unguarded.
        final double lightSleepPercentage = lightDuration.doubleValue() / duration.doubleValue() * 100.0;
        final long roundedLightSleepPercentage = Math.round(lightSleepPercentage);
        gridElement.setValue(String.valueOf(roundedLightSleepPercentage) + "%");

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
