/*
 * Wraps a sectioned check-ins cursor and turns each section's check-ins into timeline objects
 * through TimelineObjectsFactory, building a section only when one of its items is first requested
 * and caching the result. Two parallel arrays give, per section, the number of check-ins in the
 * flat cursor and the number of timeline items the database expects; the constructor derives each
 * section's starting cursor position from them. An internal wrapper observer is registered on the
 * check-ins cursor and forwards add, change and remove notifications to the outer observer. On a
 * change, it tries to patch section 0 in place when every changed check-in is live and on that
 * section's day, and records the outcome in a flag that readers can query during the callback.
 * Changing the units type clears the cache so sections rebuild, and close detaches the wrapper and
 * releases the underlying cursor.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.TimelineCursor;
import com.tellalio.android.argus.check_ins.timeline.TimelineObjectsFactory;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.db.ObjectCursor;
import com.tellalio.android.argus.db.ObjectDatabase;
import com.tellalio.android.argus.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * SQLite database implementation of a {@link com.tellalio.android.argus.check_ins.timeline.TimelineCursor}
 */
public class SQLTimelineCursor implements TimelineCursor {
    private static final String LOG_TAG = "SQLTimelineCursor";
    
    /**
     * Timeline item count per section as computed by the database; reported as the section size
     * and used as the expected size of each built section.
     */
    private int[] mTimelineSections;
    /**
     * Check-in count per section in the flat cursor; the constructor requires it to be the same
     * length as mTimelineSections.
     */
    private int[] mCheckInsCursorSections;
    private int[] mTimelineSectionsOffset;
    /**
     * Start position of each section's check-ins in the flat cursor, the running sum of earlier
     * counts; e.g. counts [3,2,4] give offsets [0,3,5].
     */
    private int[] mCheckInsCursorSectionsOffset;
    private com.tellalio.android.argus.check_ins.CheckInsCursor mCheckInsCursor;
    /**
     * Per-section cache of built timeline objects; an empty list tells getObjectAtItemPath the
     * section still has to be built.
     */
    private ArrayList<TimelineObject>[] mObjectsMap;
    /**
     * Check-ins that produced section 0, kept so a live-only change can be applied by remote id
     * and the section rebuilt without re-reading the cursor.
     */
    private ArrayList<ICheckIn> mFirstSectionCheckIns;
    /**
     * Scratch list for rebuilt section 0 objects, compared against the cached ones before any
     * swap.
     */
    private LinkedList<TimelineObject> mTemporaryFirstSectionTimelineObjects;
    /**
     * Reused buffer holding one section's check-ins while its timeline objects are built.
     */
    private ArrayList<ICheckIn> mExtractionList;
    private TimelineObjectsFactory mTimelineObjectsFactory;
    /**
     * Result of the most recent change notification; every wrapper callback resets it to false
     * first.
     */
    private boolean mOnlyLiveItemsOfFirstSectionChanged;
    private UnitsType mUnitsType = UnitsType.DEFAULT;
    
    private ObjectCursor.ObjectCursorDataObserver<TimelineObject, ICheckIn> mDataObserver;
    /**
     * Forwards notifications only while an outer observer is set and the cursor is open; any
     * Throwable from the outer observer is logged rather than propagated to the check-ins cursor.
     */
    private ObjectCursor.ObjectCursorDataObserver<ICheckIn, ICheckIn> mWrapperObserver = new ObjectCursor.ObjectCursorDataObserver<ICheckIn, ICheckIn>() {
        @Override
        public void onDataAdded(ObjectCursor<ICheckIn, ICheckIn> cursor, Collection<ICheckIn> models) {
            // Reset so the outer observer never sees a true value left over from an earlier
            // change.
            mOnlyLiveItemsOfFirstSectionChanged = false;

            try {
                if(mDataObserver != null && !isClosed()) {
                    mDataObserver.onDataAdded(SQLTimelineCursor.this, models);
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not inform data observer!", t);
            }
        }

        @Override
        public void onDataChanged(ObjectCursor<ICheckIn, ICheckIn> cursor, Collection<ICheckIn> models) {
            mOnlyLiveItemsOfFirstSectionChanged = false;

            try {
                if(mDataObserver != null && !isClosed()) {
                    // The fast path needs a non-empty section 0, and every changed model must be
                    // live and on the same day as the first item; e.g. first item on day 19000 and
                    // all models live on day 19000 gives true, while one model with a null live
                    // flag gives false.
                    boolean onlyLiveItemsOfFirstSectionChanges = false;
                    // check if only live items of the first section's day have changed
                    if(getSectionsCount() > 0 && getItemsCount(0) > 0) {
                        // This may build section 0 lazily, which also fills mFirstSectionCheckIns.
                        TimelineObject firstItem = getObjectAtItemPath(0, 0);
                        if(firstItem != null) {
                            long startTimestamp = firstItem.getTimestampInDays();
                            onlyLiveItemsOfFirstSectionChanges = true;
                            for(ICheckIn model : models) {
                                if(model.getLive() == null || !model.getLive() || model.countTimestampInDays() != startTimestamp) {
                                    onlyLiveItemsOfFirstSectionChanges = false;
                                    break;
                                }
                            }
                        }
                    }

                    if(onlyLiveItemsOfFirstSectionChanges) {
                        // update our check ins list
                        for(ListIterator<ICheckIn> iterator = mFirstSectionCheckIns.listIterator(); iterator.hasNext();) {
                            ICheckIn toReplace = iterator.next();
                            ICheckIn matchedModel = null;
                            for(ICheckIn model : models)
                                if(model.getRemoteId().equals(toReplace.getRemoteId())) {
                                    matchedModel = model;
                                    break;
                                }
                            if(matchedModel != null)
                                iterator.set(matchedModel);
                        }

                        // rebuild the timeline objects of the first section
                        mTemporaryFirstSectionTimelineObjects.clear();
                        mTimelineObjectsFactory.createTimelineObjects(mFirstSectionCheckIns, mTemporaryFirstSectionTimelineObjects);

                        // compare the ids of the old and new timeline objects
                        if(mTemporaryFirstSectionTimelineObjects.size() == mTimelineSections[0]) {
                            // The swap is made only when the rebuilt list has the database's item
                            // count and the same object ids in the same order, so positions and
                            // identities in section 0 stay stable and only contents change.
                            ArrayList<TimelineObject> oldTimelineObjects = mObjectsMap[0];
                            ListIterator<TimelineObject> oldIterator = oldTimelineObjects.listIterator();
                            ListIterator<TimelineObject> newIterator = mTemporaryFirstSectionTimelineObjects.listIterator();
                            while(newIterator.hasNext() && oldIterator.hasNext()) {
                                TimelineObject oldTimelineObject = oldIterator.next();
                                TimelineObject newTimelineObject = newIterator.next();
                                if(!oldTimelineObject.getId().equals(newTimelineObject.getId())) {
                                    onlyLiveItemsOfFirstSectionChanges = false;
                                    break;
                                }
                            }

                            if(onlyLiveItemsOfFirstSectionChanges) {
                                // safe to swap list objects
                                mObjectsMap[0].clear();
                                mObjectsMap[0].addAll(mTemporaryFirstSectionTimelineObjects);
                            }
                        }
                        else
                            onlyLiveItemsOfFirstSectionChanges = false;
                    }

                    // The flag is set before notifying so the outer observer can read it through
                    // didOnlyLiveItemsOFirstSectionChanged inside onDataChanged.
                    mOnlyLiveItemsOfFirstSectionChanged = onlyLiveItemsOfFirstSectionChanges;
                    mDataObserver.onDataChanged(SQLTimelineCursor.this, models);
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not inform data observer!", t);
            }
        }

        @Override
        public void onDataRemoved(ObjectCursor<ICheckIn, ICheckIn> cursor, Collection<ICheckIn> models) {
            mOnlyLiveItemsOfFirstSectionChanged = false;

            try {
                if(mDataObserver != null && !isClosed()) {
                    mDataObserver.onDataRemoved(SQLTimelineCursor.this, models);
                }
            }
            catch(Throwable t) {
                Log.e(LOG_TAG, "Could not inform data observer!", t);
            }
        }
    };

    /**
     * The cursor argument is owned from here on: when the section arrays are missing or differ in
     * length, it is closed before the exception is thrown.
     */
    public SQLTimelineCursor(@NonNull com.tellalio.android.argus.check_ins.CheckInsCursor checkInsCursor, @NonNull int[] checkInsSections, @NonNull int[] timelineSections) {
        if (checkInsCursor == null)
            throw new IllegalArgumentException("Check Ins cursor cannot be null!");
        else if(checkInsSections == null || timelineSections == null || checkInsSections.length != timelineSections.length) {
            if(checkInsCursor != null && !checkInsCursor.isClosed())
                checkInsCursor.close();

            throw new IllegalArgumentException(
                "CheckIns sections length (" + (checkInsSections != null ? checkInsSections.length : 0) + ") and "
                    + "timeline sections length (" + (timelineSections != null ? timelineSections.length : 0) + ") must be the same!");
        }

        mTimelineSections = timelineSections;
        mCheckInsCursorSections = checkInsSections;
        mTimelineSectionsOffset = new int[mTimelineSections.length];
        mCheckInsCursorSectionsOffset = new int[mTimelineSections.length];
        mObjectsMap = new ArrayList[mTimelineSections.length];
        // Initial capacity is section 0's check-in count, or 0 when there are no sections.
        mFirstSectionCheckIns = new ArrayList<>(mCheckInsCursorSections.length > 0 ? mCheckInsCursorSections[0] : 0);
        mTemporaryFirstSectionTimelineObjects = new LinkedList<>();
        mExtractionList = new ArrayList<>(64);
        int timelineSectionOffset = 0;
        int checkInsSectionOffset = 0;
        // Fills each section's offsets before adding that section's size, so section i starts
        // after sections 0..i-1.
        for(int i=0;i<mTimelineSections.length;i++) {
            mObjectsMap[i] = new ArrayList<>();
            mTimelineSectionsOffset[i] = timelineSectionOffset;
            mCheckInsCursorSectionsOffset[i] = checkInsSectionOffset;
            timelineSectionOffset += mTimelineSections[i];
            checkInsSectionOffset += mCheckInsCursorSections[i];
        }

        mTimelineObjectsFactory = TimelineObjectsFactory.getDefaultFactory();
        mTimelineObjectsFactory.setUnitsType(mUnitsType);
        mCheckInsCursor = checkInsCursor;
        // The wrapper is registered last, once all section state is ready for callbacks.
        mCheckInsCursor.setObjectCursorDataObserver(mWrapperObserver);
    }

    @Override
    public void setUnitsType(UnitsType unitsType) {
        // A null value maps to DEFAULT; the cache is cleared only on an actual change, so the next
        // access rebuilds objects with the new units.
        if(unitsType == null)
            unitsType = UnitsType.DEFAULT;
        if(mUnitsType != unitsType) {
            mUnitsType = unitsType;
            mTimelineObjectsFactory.setUnitsType(mUnitsType);
            if(mObjectsMap != null) {
                for(int i=0;i<mObjectsMap.length;i++) {
                    if(mObjectsMap[i] != null)
                        mObjectsMap[i].clear();
                }
            }
        }
    }

    @Override
    public UnitsType getUnitsType() {
        return mUnitsType;
    }

    /**
     * After the cursor observer is notified about data changes,
     * check whether only live items of the first section changed and the first section's
     * timeline objects were swapped in place.
     *
     * Readers interested in this method should call it from {@link com.tellalio.android.argus.db.ObjectCursor.ObjectCursorDataObserver#onDataChanged(ObjectCursor, Collection)}
     *
     * @return A boolean value indicating whether only the live items of the first section changed
     */
    public boolean didOnlyLiveItemsOFirstSectionChanged() { return mOnlyLiveItemsOfFirstSectionChanged; }

    /**
     * Get the database change listener of the underlying check ins cursor.
     * @return The check ins cursor's ObjectDatabase.OnObjectDatabaseChangeListener, or null if the cursor is closed.
     */
    @Override
    public ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> getObjectDatabaseChangeListener() { return mCheckInsCursor != null ? mCheckInsCursor.getObjectDatabaseChangeListener() : null; }

    @Override
    public ObjectCursor.ObjectCursorDataObserver<TimelineObject, ICheckIn> getObjectCursorDataObserver() {
        return mDataObserver;
    }

    @Override
    public void setObjectCursorDataObserver(ObjectCursor.ObjectCursorDataObserver<TimelineObject, ICheckIn> objectCursorDataObserver) {
        mDataObserver = objectCursorDataObserver;
    }

    @Override
    public int getSectionsCount() {
        // Counts come from the database arrays, not from built lists, so an item index within the
        // count can still resolve to null.
        return mTimelineSections.length;
    }

    @Override
    public int getItemsCount(int section) {
        return mTimelineSections[section];
    }

    @Override
    public TimelineObject getObjectAtItemPath(int section, int item) {
        // For example, with counts [3,2] section 1 reads cursor positions 3 and 4; null check-ins
        // are skipped, and if nothing gets built the list stays empty and is rebuilt on the next
        // call.
        ArrayList<TimelineObject> objectsList = mObjectsMap[section];
        if(objectsList.isEmpty() && mCheckInsCursor != null) {
            int checkInsOffset = mCheckInsCursorSectionsOffset[section];
            int checkInsCount = mCheckInsCursorSections[section];
            int loopTo = checkInsOffset + checkInsCount;

            mExtractionList.clear();
            for(int i=checkInsOffset;i<loopTo;i++) {
                ICheckIn checkIn = mCheckInsCursor.getObjectAtPosition(i);
                if(checkIn != null)
                    mExtractionList.add(checkIn);
            }

            mTimelineObjectsFactory.createTimelineObjects(mExtractionList, objectsList);

            // cache the first section original list of check ins in order to check for live items changes
            if(section == 0) {
                mFirstSectionCheckIns.clear();
                mFirstSectionCheckIns.addAll(mExtractionList);
            }

            // a size mismatch is only logged, not thrown
            if(objectsList.size() != mTimelineSections[section]) {
                long day = objectsList.isEmpty() ? 0 : objectsList.get(0).getTimestampInDays();
                if(objectsList.size() > mTimelineSections[section])
                    Log.w(LOG_TAG, "Computed items size of " + objectsList.size() + " for section " + section + " (day " + day + ") is different than the one computed by database (" + mTimelineSections[section] + ")! Some items will be missing...");
                else
                    Log.w(LOG_TAG, "Computed items size of " + objectsList.size() + " for section " + section + " (day " + day + ") is different than the one computed by database (" + mTimelineSections[section] + ")! Some items will be returned as nulls...");
            }
        }
        // Indices beyond the built list give null instead of throwing.
        return item < objectsList.size() ? objectsList.get(item) : null;
    }

    @Deprecated
    @Override
    public int getCount() {
        // Only sectioned access is supported; flat access always throws.
        throw new UnsupportedOperationException("Use getSectionsCount() and getItemsCount(int) instead!");
    }

    @Deprecated
    @Override
    public TimelineObject getObjectAtPosition(int position) {
        throw new UnsupportedOperationException("Use getObjectAtItemPath(int,int) instead!");
    }

    @Override
    public boolean isClosed() {
        // Reports closed once close() has released the cursor or the underlying cursor closed on
        // its own.
        return mCheckInsCursor == null || mCheckInsCursor.isClosed();
    }

    @Override
    public void close() {
        // The wrapper is detached before closing so no callbacks arrive during shutdown; nulling
        // the field makes further calls to close do nothing.
        if(mCheckInsCursor != null) {
            mCheckInsCursor.setObjectCursorDataObserver(null);
            mCheckInsCursor.close();
            mCheckInsCursor = null;
        }
    }
}
