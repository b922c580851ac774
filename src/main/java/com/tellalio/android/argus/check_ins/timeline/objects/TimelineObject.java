package com.tellalio.android.argus.check_ins.timeline.objects;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.List;

/**
 * One tile of the timeline: made from one check-in (or a group of them) and drawn by the item
 * view factory with the id {@link #getFactoryId()}.
 */
public interface TimelineObject {

    /**
     * The single check-in of the tile; the newest one for a group tile, null for a day tile.
     */
    ICheckIn getAssociatedCheckIn();

    /**
     * The implementations here return an empty list rather than null.
     */
    List<ICheckIn> getAssociatedCheckIns();

    /**
     * @return an id unique within the timeline (prefix + remoteid + suffix for check-in tiles)
     */
    String getId();

    String getType();

    String getSubtype();

    long getTimestampInDays();

    int getFactoryId();

    /**
     * @return whether tapping the tile does something
     */
    boolean isEnabled();

    /**
     * 0 when the tile has no check-in.
     */
    long getTimestamp();
}
