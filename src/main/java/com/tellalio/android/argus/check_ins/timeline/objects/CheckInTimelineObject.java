/*
 * Holds one check-in and derives every TimelineObject property from it, answering null, 0, false
 * or an empty list when that check-in is null. Subclasses add only their content and a view
 * factory id.
 */
package com.tellalio.android.argus.check_ins.timeline.objects;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.Collections;
import java.util.List;

/**
 * Base of the tiles made from one check-in: type, subtype, day and timestamp are the check-in's,
 * and the id is prefix + remoteid + suffix, so the tiles of one check-in differ by prefix.
 */
abstract class CheckInTimelineObject implements TimelineObject {
    protected ICheckIn mCheckIn;
    /**
     * Not final: AggregatedTimelineObject overwrites it after this constructor runs.
     */
    protected String mId;

    CheckInTimelineObject(String remoteIdPrefix, String remoteIdSuffix, ICheckIn checkIn) {
        mCheckIn = checkIn;
        // Each null part adds nothing, so prefix "photo:", remote id "abc" and a null suffix give
        // "photo:abc". With a null check-in the id is only prefix plus suffix.
        mId = (remoteIdPrefix != null ? remoteIdPrefix : "")
                + (checkIn != null ? checkIn.getRemoteId() : "")
                + (remoteIdSuffix != null ? remoteIdSuffix : "");
    }

    @Override
    public ICheckIn getAssociatedCheckIn() {
        return mCheckIn;
    }

    @Override
    public List<ICheckIn> getAssociatedCheckIns() {
        return mCheckIn != null ? Collections.singletonList(mCheckIn) : Collections.<ICheckIn>emptyList();
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getType() {
        return mCheckIn != null ? mCheckIn.getType() : null;
    }

    @Override
    public String getSubtype() {
        return mCheckIn != null ? mCheckIn.getSubtype() : null;
    }

    @Override
    public long getTimestampInDays() {
        // The check-in counts its own day; 0 stands for no check-in.
        return mCheckIn != null ? mCheckIn.countTimestampInDays() : 0;
    }

    @Override
    public boolean isEnabled() {
        // A tile without a check-in cannot be tapped.
        return mCheckIn != null;
    }

    @Override
    public long getTimestamp() {
        return mCheckIn != null ? mCheckIn.getTimeStamp() : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mId + "}";
    }
}
