package com.tellalio.android.argus.check_ins.timeline;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.db.ObjectCursor;
import com.tellalio.android.argus.db.ObjectDatabase;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ParcelHelper;
import com.tellalio.android.argus.utils.SortedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Timeline cursor for API objects.
 */
public class APITimelineCursor implements TimelineCursor, Parcelable {

    private static final String LOG_TAG = "APITimelineCursor";
    /**
     * Parcelable Creator.
     */
    public static final Creator<APITimelineCursor> CREATOR = new Creator<APITimelineCursor>() {

        @Override
        public APITimelineCursor createFromParcel(Parcel source) {
            return new APITimelineCursor(source);
        }

        @Override
        public APITimelineCursor[] newArray(int size) {
            return new APITimelineCursor[size];
        }
    };

    /**
     * User Id fetching timeline in provided cursor.
     */
    private String mUserId;

    /**
     * Sections chunks used to create paths sections.
     * Reverse ordered.
     */
    private SortedList<Long> mObjectsSections;

    /**
     * Maps chunks with list of corresponding time objects stored in them.
     */
    private HashMap<Long, TimelineSection> mObjectsMap;

    /**
     * Timeline object data change observer.
     */
    private ObjectCursor.ObjectCursorDataObserver<TimelineObject, ICheckIn> mDataObserver;

    /**
     * Whether can load older timeline objects.
     */
    private boolean mCanLoadOlder;

    /**
     * Poiner to currently oldest entry in cursor synchronized with server.
     */
    private Long mOldestTimestamp;

    /**
     * Whether currently loading older chunk.
     */
    private boolean mIsInLoadOlder;

    /**
     * Timeline objects factory which creates objects based on check ins they containinng.
     */
    private TimelineObjectsFactory mTimelineObjectsFactory;

    private UnitsType mUnitsType = UnitsType.DEFAULT;

    /**
     * Constructor.
     * @param userId Id of user to fetch timeline objects for.
     */
    public APITimelineCursor(String userId) {
        this();

        if (userId == null) {
            throw new NullPointerException("UserId cannot be null!");
        }

        mUserId = userId;
    }

    /**
     * Private constructor.
     */
    protected APITimelineCursor() {
        mCanLoadOlder = true;
        // Sections are kept newest day first, so section index 0 is always the most recent day
        // that holds check ins.
        mObjectsSections = new SortedList<>(new DescendingLongComparator());
        mObjectsMap = new HashMap<>(64);
        mTimelineObjectsFactory = TimelineObjectsFactory.getDefaultFactory();
        // The factory comes from getDefaultFactory and is shared by every section of this cursor,
        // so a units change made through it reaches them all.
        mTimelineObjectsFactory.setUnitsType(mUnitsType);
    }

    /**
     * Parcel constructor.
     * @param in Parcel to read the object from.
     */
    @SuppressWarnings("unchecked")
    protected APITimelineCursor(Parcel in) {
        // Runs the default constructor first so the collections exist before the parcel is read,
        // even if reading fails partway.
        this();

        mUserId = in.readString();
        mCanLoadOlder = ParcelHelper.readBoolean(in);
        mOldestTimestamp = ParcelHelper.readNullableLong(in);

        try {
            Map<Long, TimelineSection> inObjectsMap = ParcelHelper
                    .readParcelableMap(in, APITimelineCursor.class.getClassLoader());
            if (inObjectsMap != null && !inObjectsMap.isEmpty()) {
                mObjectsMap.putAll(inObjectsMap);
            }

            // The section list is rebuilt from the map keys because only the map is written to the
            // parcel.
            mObjectsSections.addAll(mObjectsMap.keySet());

            // Restored sections carry no factory, so each one needs this cursor's factory set
            // before it can build timeline objects.
            for (Long section : mObjectsSections) {
                TimelineSection timelineSection = mObjectsMap.get(section);
                timelineSection.setTimelineObjectsFactory(mTimelineObjectsFactory);
            }

        } catch (Throwable t) {
            // We won't cope with all possible problems in reading check ins from parcel so prepare for having nothing.
            mCanLoadOlder = true;
            // If reading fails, loading restarts from the newest check ins, because a null oldest
            // timestamp sends no before-bound.
            mOldestTimestamp = null;
            Log.e(LOG_TAG, "Could not read check ins list from parcel!", t);
        }
    }

    @Override
    public void setUnitsType(UnitsType unitsType) {
        if (unitsType == null) {
            unitsType = UnitsType.DEFAULT;
        }
        // Only a real change clears the cached objects, so calling this again with the same units
        // costs nothing.
        if (mUnitsType != unitsType) {
            mUnitsType = unitsType;
            synchronized (this) {
                // Update the factory so it creates new objects from now on
                mTimelineObjectsFactory.setUnitsType(mUnitsType);

                // Recreate the objects we already had
                if (mObjectsMap != null) {
                    for (Long sectionDay : mObjectsSections) {
                        TimelineSection section = mObjectsMap.get(sectionDay);
                        if (section != null) {
                            // Only the cached objects are dropped. Each section rebuilds them
                            // lazily with the new units the next time it is read.
                            section.clearTimelineObjects();
                        }
                    }
                }
            }
        }
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    @Override
    public ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> getObjectDatabaseChangeListener() {
        return null;
    }

    @Override
    public ObjectCursor.ObjectCursorDataObserver<TimelineObject, ICheckIn> getObjectCursorDataObserver() {
        return mDataObserver;
    }

    @Override
    public void setObjectCursorDataObserver(ObjectCursor.ObjectCursorDataObserver<TimelineObject, ICheckIn> observer) {
        mDataObserver = observer;
    }

    @Override
    public int getSectionsCount() {
        synchronized (this) {
            return mObjectsSections.size();
        }
    }

    @Override
    public int getItemsCount(int sectionIndex) {
        int itemsCount = 0;
        try {
            synchronized (this) {
                // An index out of range throws here; the error is logged and the method reports 0
                // items instead of crashing.
                TimelineSection timelineSection = mObjectsMap.get(mObjectsSections.get(sectionIndex));
                itemsCount = timelineSection.getTimelineObjectsCount();
            }
        } catch (Throwable t) {
            Log.wtf(LOG_TAG, "Unexpected error!\n Objects: " + mObjectsMap + "\nSections: " + mObjectsSections, t);
        }
        return itemsCount;
    }

    @Override
    @Deprecated
    public int getCount() {
        throw new UnsupportedOperationException("Use getSectionsCount() and getItemsCount(int) instead!");
    }

    @Override
    public TimelineObject getObjectAtItemPath(int sectionIndex, int timelineObjectIndex) {
        TimelineObject timelineObject = null;
        synchronized (this) {
            // Try to use object index format which allows us to check sections bound question on sorted set only, not on sorted set AND hash map.
            if (mObjectsSections.size() > sectionIndex) {


                Long sectionTimestamp = mObjectsSections.get(sectionIndex);
                TimelineSection timelineSection = mObjectsMap.get(sectionTimestamp);

                if (timelineSection != null) {
                    if (timelineSection.getTimelineObjectsCount() > timelineObjectIndex) {
                        timelineObject = timelineSection.getTimelineObject(timelineObjectIndex);
                    } else {
                        Log.d(LOG_TAG, "Requested out of bounds timeline object!\nSection: " + timelineSection);
                    }
                } else {
                    Log.d(LOG_TAG, "Requested out of bounds timeline object!\nSection: " + timelineSection);
                }

            } else {
                Log.d(LOG_TAG, "Requested out of bounds timeline object!\nSections: " + mObjectsSections + "\nObjects: " + mObjectsMap);
            }

            return timelineObject;
        }
    }

    @Override
    @Deprecated
    public TimelineObject getObjectAtPosition(int objectIndex) {
        throw new UnsupportedOperationException("Use getObjectAtItemPath(int,int) instead!");
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void close() {
        // Just do nothing. Objects will be propably removed by GC.
    }

    /**
     * @return The user id this cursor displays timeline for.
     */
    public String getUserId() {
        return mUserId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUserId);
        ParcelHelper.write(dest, mCanLoadOlder);
        ParcelHelper.writeNullable(dest, mOldestTimestamp);
        // Only the map is written, and the reading constructor rebuilds the sorted section list
        // from its keys. The order of these writes must match the order of the reads in the parcel
        // constructor.
        ParcelHelper.writeParcelableMap(dest, mObjectsMap, flags);
    }

    /**
     * Adds check ins to the cursor. Check ins are restored from API thus are being assumed as save based on their {@link ICheckIn#getRemoteId()}.
     */
    private void addCheckIns(Collection<ICheckIn> checkIns) {
        if (checkIns != null && !checkIns.isEmpty()) {
            synchronized (this) {
                TimelineSection timelineSection;
                long itemTimestamp;
                for (ICheckIn checkIn : checkIns) {

                    // Check ins are grouped by day, so all check ins from one day share a single
                    // section.
                    itemTimestamp = checkIn.countTimestampInDays();
                    timelineSection = mObjectsMap.get(itemTimestamp);
                    if (timelineSection == null) {
                        timelineSection = new TimelineSection(itemTimestamp);
                        timelineSection.setTimelineObjectsFactory(mTimelineObjectsFactory);
                        mObjectsMap.put(itemTimestamp, timelineSection);
                        // A new day key goes into both the map and the sorted list so the two
                        // always hold the same keys.
                        mObjectsSections.add(itemTimestamp);
                    }

                    // A check in whose remote id is already present replaces the stored one
                    // instead of adding a duplicate.
                    timelineSection.addCheckIn(checkIn);
                }

                if (mDataObserver != null) {
                    // The observer is called while the lock is held, so it runs before any other
                    // thread can change the cursor.
                    mDataObserver.onDataAdded(this, checkIns);
                } else {
                    Log.d(LOG_TAG, "Data set observer is null!");
                }
            }
        }
    }

    /**
     * Removes check ins list from cursor.
     */
    private void removeCheckIn(Collection<ICheckIn> checkIns) {
        if (checkIns != null && !checkIns.isEmpty()) {
            synchronized (this) {
                long sectionTimestamp;
                TimelineSection timelineSection;
                for (ICheckIn checkIn : checkIns) {
                    sectionTimestamp = checkIn.countTimestampInDays();
                    timelineSection = mObjectsMap.get(sectionTimestamp);
                    if (timelineSection != null) {
                        timelineSection.removeCheckIn(checkIn);

                        // An empty section is dropped from both structures so no section is ever
                        // shown with zero items.
                        if (timelineSection.isEmpty()) {
                            mObjectsMap.remove(sectionTimestamp);
                            mObjectsSections.remove(sectionTimestamp);
                        }
                    }
                }

                if (mDataObserver != null) {
                    mDataObserver.onDataRemoved(this, checkIns);
                } else {
                    Log.e(LOG_TAG, "Data set observer is null!");
                }
            }
        }
    }

    /**
     * Orders values descending, nulls last.
     */
    private static final class DescendingLongComparator implements Comparator<Long> {

        @Override
        public int compare(Long lhs, Long rhs) {
            // Starts at -1, so a null lhs paired with a non-null rhs sorts after it: nulls go
            // last.
            int out = -1;

            if (lhs != null && rhs != null) {
                // Written as a comparison instead of subtraction so that large gaps between values
                // cannot overflow.
                if (rhs > lhs) {
                    out = 1;
                } else if (rhs.longValue() == lhs.longValue()) {
                    out = 0;
                }
            }

            else if (rhs != null) {
                out = 1;
            }

            return out;
        }
    }

    /**
     * Compares check ins basing on their remote Ids.
     */
    private static final class CheckInsRemoteIdComparator implements Comparator<ICheckIn> {

        @Override
        public int compare(ICheckIn lhs, ICheckIn rhs) {
            int out = 0;

            // The same reference, including two nulls, counts as equal.
            if (lhs == rhs) {
                return out;
            }


            if(lhs != null && rhs != null){
                String lhRId = lhs.getRemoteId();
                String rhRId = rhs.getRemoteId();

                if (lhRId != null && rhRId != null) {
                    // Check ins are compared by remote id alone, so two check ins with the same
                    // remote id count as the same element in the TreeSet.
                    out = lhRId.compareTo(rhRId);
                }

                else if (rhRId != null) {
                    // A check in without a remote id sorts after one that has an id. Two check ins
                    // without ids count as equal, so the set keeps only one of them.
                    out = 1;
                }

                else if (lhRId != null) {
                    out = -1;
                }
            }

            else if (rhs != null) {
                out = 1;
            }

            else if (lhs != null) {
                out = -1;
            }

            return out;
        }
    }

    /**
     * Objects section holding check ins grouped in chunk, grouping them into {@link TimelineObject}s if necessary.
     */
    private static final class TimelineSection implements Parcelable {

        public static final Parcelable.Creator<TimelineSection> CREATOR = new Parcelable.Creator<TimelineSection>() {
            @Override
            public TimelineSection createFromParcel(Parcel source) {
                return new TimelineSection(source);
            }

            @Override
            public TimelineSection[] newArray(int size) {
                return new TimelineSection[size];
            }
        };
        /**
         * Chunk identifier.
         */
        private long mDayStamp;

        /**
         * Set of check ins currently stored in this section.
         */
        private TreeSet<ICheckIn> mCheckIns;

        /**
         * Cached timeline objects generated from the check ins of this section.
         */
        private List<TimelineObject> mTimelineObjects;

        /**
         * Factory used to create timeline objects from check ins provided into this section.
         */
        private TimelineObjectsFactory mTimelineObjectsFactory;

        protected TimelineSection(Parcel in) {
            mDayStamp = in.readLong();
            // The read must match writeToParcel in the same order: the day stamp first, then the
            // list.
            List<ICheckIn> checkIns = ParcelHelper.readParcelableList(in, TimelineSection.class.getClassLoader());

            mCheckIns = new TreeSet<>(new CheckInsRemoteIdComparator());
            mTimelineObjects = new ArrayList<>(64);

            if (checkIns != null) {
                mCheckIns.addAll(checkIns);
            }
        }

        /**
         * Constructor.
         * @param dayStamp Day identifier of this section.
         */
        public TimelineSection(long dayStamp) {
            mDayStamp = dayStamp;
            mCheckIns = new TreeSet<>(new CheckInsRemoteIdComparator());
            mTimelineObjects = new ArrayList<>(64);
        }

        /**
         * Set the factory used to create new timeline objects. If you're changing the timeline objects factory you might want to call {@link #clearTimelineObjects()}.
         */
        public void setTimelineObjectsFactory(TimelineObjectsFactory timelineObjectsFactory) {
            mTimelineObjectsFactory = timelineObjectsFactory;
        }

        /**
         * @return The factory which is used to create new timeline objects from this section's checkins.
         */
        public TimelineObjectsFactory getTimelineObjectsFactory() {
            return mTimelineObjectsFactory;
        }

        /**
         * Add the checkins list to the section.
         * @param checkIns check ins to be saved here.
         */
        public void addCheckIns(List<ICheckIn> checkIns) {
            if (checkIns != null) {
                for (ICheckIn checkIn : checkIns) {
                    performAddCheckIn(checkIn);
                }
                clearTimelineObjects();
            }
        }

        /**
         * Add single check in to the section.
         * @param checkIn check in. If <code>null</code> provided the method returns immediately.
         */
        public void addCheckIn(ICheckIn checkIn) {
            if (checkIn != null) {
                performAddCheckIn(checkIn);
                clearTimelineObjects();
            }
        }

        /**
         * TreeSet.add keeps the old element when an equal one exists, so the old one is removed
         * first and the newer check in with the same remote id takes its place.
         */
        private void performAddCheckIn(ICheckIn checkIn) {
            if (!mCheckIns.add(checkIn)) {
                mCheckIns.remove(checkIn);
                mCheckIns.add(checkIn);
            }
        }

        /**
         * Removes single check in from this section.
         */
        public void removeCheckIn(ICheckIn checkIn) {
            if (checkIn != null) {
                mCheckIns.remove(checkIn);
                clearTimelineObjects();
            }
        }

        /**
         * Removes checkin list from this section.
         * @param checkIns #{@link List} of checkins to remove from this section.
         */
        public void removeCheckIns(List<ICheckIn> checkIns) {
            if (checkIns != null) {
                mCheckIns.removeAll(checkIns);
                clearTimelineObjects();
            }
        }

        /**
         * @return <code>true</code> when this section does not contain any checkins.
         */
        public boolean isEmpty() {
            return mCheckIns.isEmpty();
        }

        /**
         * Clears cached timeline objects.
         */
        public void clearTimelineObjects() {
            mTimelineObjects.clear();
        }

        public int getTimelineObjectsCount() {
            // There're some check ins candidating for timeline objects but objects are not extracted yet.
            if (!mCheckIns.isEmpty() && mTimelineObjects.isEmpty()) {
                generateTimelineObjects();
            }

            return mTimelineObjects.size();
        }

        public TimelineObject getTimelineObject(int timelineObjectIndex) {
            // There're some check ins candidating for timeline objects but objects are not extracted yet.
            if (!mCheckIns.isEmpty() && mTimelineObjects.isEmpty()) {
                generateTimelineObjects();
            }

            // The index is not checked here, so an index at or past getTimelineObjectsCount()
            // throws.
            return mTimelineObjects.get(timelineObjectIndex);
        }

        /**
         * Generates timeline objects cache.
         */
        private void generateTimelineObjects() {
            // Hands the factory a copy of the check ins, which keeps the set itself out of the
            // factory's hands.
            List<ICheckIn> chkIns = mCheckIns != null ? new LinkedList<>(mCheckIns) : null;
            mTimelineObjectsFactory.createTimelineObjects(chkIns, mTimelineObjects);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Day stamp
            dest.writeLong(mDayStamp);
            // Check ins
            List<ICheckIn> checkIns = mCheckIns != null ? new LinkedList<>(mCheckIns) : null;
            ParcelHelper.writeParcelableList(dest, checkIns, flags);
        }

        @Override
        public String toString() {
            return "TimelineSection{" +
                    "mDayStamp=" + mDayStamp +
                    ", mCheckIns=" + mCheckIns +
                    ", mTimelineObjects=" + mTimelineObjects +
                    '}';
        }
    }

    /**
     * Timeline load listener.
     */
    public interface OnTimelineLoadedListener {

        /**
         * Called when timeline was loaded successfully.
         * @param cursor Timeline cursor.
         */
        void onTimelineLoadSuccess(APITimelineCursor cursor);

        /**
         * Called when load has failed.
         * @param cursor Timeline cursor.
         * @param cause Cause for which the load was failed.
         */
        void onTimelineLoadFailure(APITimelineCursor cursor, Throwable cause);
    }

    /**
     * @return <code>true</code> when cursor can load older chunk of his data.
     */
    public boolean canLoadOlder() {
        return mCanLoadOlder;
    }

    public void loadOlder(final OnTimelineLoadedListener listener) {
        // Allows only one request at a time. A second call while a load is running, or once the
        // server reports no more data, does nothing.
        if (mCanLoadOlder && !mIsInLoadOlder) {
            mIsInLoadOlder = true;

            CheckInsRequest.Builder checkInsRequestBuilder = new CheckInsRequest.Builder()
                    .setUserId(mUserId);

            if (mOldestTimestamp != null) {
                // Pages backwards in time: each request asks only for check ins older than the
                // oldest one seen so far.
                checkInsRequestBuilder.setTimestampBefore(mOldestTimestamp);
            }

            CheckInsRequest checkInsRequest = checkInsRequestBuilder.build();

            API api = API.getInstance();
            // Callbacks are posted to the main looper, so the flag and field updates here run on
            // the UI thread.
            api.asyncCallRequest(checkInsRequest, new API.OnAPIAsyncResponse<CheckIns>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<CheckIns> request, CheckIns checkIns) {
                    mIsInLoadOlder = false;

                    // Updated before the listener is called, so the listener sees whether another
                    // page can still be loaded.
                    mCanLoadOlder = checkIns.hasMore();

                    List<ICheckIn> fetchedCheckIns = checkIns.getCheckIns();

                    if (fetchedCheckIns != null && !fetchedCheckIns.isEmpty()) {

                        // Update / set oldest timestamp.
                        long lastTimestamp;
                        for (ICheckIn ci : fetchedCheckIns) {
                            lastTimestamp = ci.getTimeStamp();
                            // Keeps the smallest timestamp. For example, fetched timestamps 500,
                            // 300 and 400 set it to 300, and the next request then asks for check
                            // ins before 300.
                            if (mOldestTimestamp == null || mOldestTimestamp > lastTimestamp) {
                                mOldestTimestamp = lastTimestamp;
                            }
                        }

                        addCheckIns(fetchedCheckIns);
                    }

                    // Done loading older
                    if (listener != null) {
                        listener.onTimelineLoadSuccess(APITimelineCursor.this);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<CheckIns> request, APIException exception) {
                    mIsInLoadOlder = false;

                    // Propagate error
                    if (listener != null) {
                        listener.onTimelineLoadFailure(APITimelineCursor.this, exception);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * @return Whether there's a load older in progress currently
     */
    public boolean isLoadOlderInProgress() {
        return mIsInLoadOlder;
    }
}
