package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.List;

/**
 * Interface indicating handler, which should be able to get sleepReport map, from inbound checkins
 * list and return element, which contains caption and value - to display inside sleep time grid.
 */
public interface GridElementHandler {
    /**
     * Check if handler supports specific checkin list
     *
     * @param checkInsList Check in elements list.
     * @return Indicated if handler supports inbound checkins (sleeptime type)
     */
    boolean isSupported(List<? extends ICheckIn> checkInsList);

    /**
     * Get caption and value from inbound checkins list.
     *
     * @param checkInsList Check in elements list.
     * @return GridElement (caption + value)
     */
    GridElement getCaptionAndValue(final List<? extends ICheckIn> checkInsList);

    /**
     * Return handler name
     */
    String getName();
}
