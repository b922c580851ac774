package com.tellalio.android.argus.check_ins.timeline.objects;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.Collections;
import java.util.List;

/**
 * One tile for a group of check-ins of one type and subtype on one day (the drinks of a kind),
 * titled with their total. Type, subtype, day and timestamp are those of the newest check-in.
 */
public class AggregatedTimelineObject extends TitleSubtitleTimelineObject {
    private final List<ICheckIn> mCheckIns;

    public AggregatedTimelineObject(List<ICheckIn> checkIns, CharSequence title, CharSequence subtitle) {
        // Passes the newest check-in to the base class, so type, subtype, day, timestamp and
        // getAssociatedCheckIn come from it. With no prefix and no suffix, the inherited id is
        // just its remote id, which is replaced below.
        super(null, null, newest(checkIns), title, subtitle);
        mCheckIns = checkIns != null ? Collections.unmodifiableList(checkIns) : Collections.<ICheckIn>emptyList();
        // Must run after super, since the getters read the check-in set there. This gives one id
        // per type, subtype and day. An empty or null list gives "aggregated:null:null:0".
        mId = newId(getType(), getSubtype(), getTimestampInDays());
    }

    private static ICheckIn newest(List<ICheckIn> checkIns) {
        ICheckIn rv = null;
        if (checkIns != null) {
            for (ICheckIn checkIn : checkIns) {
                // Strictly greater, so among equal timestamps the first in the list wins.
                if (rv == null || checkIn.getTimeStamp() > rv.getTimeStamp()) {
                    rv = checkIn;
                }
            }
        }
        return rv;
    }

    /**
     * @return the id of the group tile of that type and subtype on that day
     */
    protected String newId(String type, String subtype, long timestampInDays) {
        return "aggregated:" + type + ":" + subtype + ":" + timestampInDays;
    }

    @Override
    public List<ICheckIn> getAssociatedCheckIns() {
        return mCheckIns;
    }

    @Override
    public int getFactoryId() {
        return R.id.drink_hexagon_view_factory;
    }
}
