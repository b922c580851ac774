package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.List;
import java.util.Map;

/**
 * Grid cell showing the "deepDuration" share of total duration, captioned as Deep + REM.
 */
public class DeepRemHandler implements GridElementHandler {

    public static final String TAG = DeepRemHandler.class.getSimpleName();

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
                sleepReport.get("deepDuration") != null &&
                sleepReport.get("duration") != null;
    }

    /**
     * Gets deep & rem percentage value from inbound sleeptime checkins.
     *
     * @param checkInsList Sleep time checkins list.
     * @return GridElement.
     */
    @Override
    public GridElement getCaptionAndValue(final List<? extends ICheckIn> checkInsList) {
        final GridElement gridElement = new GridElement();
        final Map<String, Object> sleepReport = mGridElementHandlerHelper.getSleepReport(checkInsList);
        final Number deepDuration = (Number) sleepReport.get("deepDuration");
        gridElement.setName("Deep + REM");
        final Number duration = (Number) sleepReport.get("duration");
        // Example: 144 out of 480 gives 30.0, so "30%" is shown. Math.round rounds half up, so
        // 12.5 becomes 13. A zero duration is not guarded against.
        final double deepAndRemPercentage = deepDuration.doubleValue() / duration.doubleValue() * 100.0;
        final long deepAndRemPercentageRounded = Math.round(deepAndRemPercentage);
        gridElement.setValue(String.valueOf(deepAndRemPercentageRounded) + "%");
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
