/*
 * Supplies timeline objects from a TimelineCursor, arranged as sections of items, to a sectioned
 * collection view. The adapter observes the cursor and turns each add, change or removal into a
 * change notification for its own observers. The units type starts from the user profile and is
 * pushed to each open cursor the adapter takes, and setUnitsType re-applies it when it changes.
 * swapCursor returns the old cursor, changeCursor also closes it, and a cursor still open at
 * finalization is closed and logged.
 */
package com.tellalio.android.argus.check_ins.adapters;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.timeline.TimelineCursor;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.db.ObjectCursor;
import com.tellalio.android.argus.utils.Log;

import hell.views.ItemPath;

import java.util.Collection;

public class TimelineCursorCollectionAdapter extends BaseTimelineCollectionAdapter implements ObjectCursor.ObjectCursorDataObserver<TimelineObject, ICheckIn> {

	private static final String LOG_TAG = TimelineCursorCollectionAdapter.class.getSimpleName();

	// number of items from the end used to compute the load-more trigger section
	private static final int LOAD_MORE_THRESHOLD = 10;

	protected boolean mDataValid;
	protected TimelineCursor mCursor;
	protected Context mContext;
	protected int mLoadMoreMinTriggerSection;
	protected UnitsType mUnitsType = UnitsType.DEFAULT;
	protected UserProfile mUserProfile;

	/**
	 * The profile is stored before init runs, because init reads the units type from it.
	 */
	public TimelineCursorCollectionAdapter(UserProfile userProfile, Context context, TimelineCursor cursor) {
		mUserProfile = userProfile;
		init(context, cursor);
	}

	public void setUserProfile(UserProfile UserProfile) {
		this.mUserProfile = UserProfile;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// checks for cursor leak
		if (mCursor!=null && !mCursor.isClosed()) {
			mCursor.close();

			String message = "Underlying cursor has not been closed before finalize() method has been called! Please fix your code!";
			Log.wtf(LOG_TAG, message, new RuntimeException(message));
		}
	}
	

	public void setUnitsType(UnitsType unitsType) {
		// A null units type means the default. The cursor is updated and observers are notified
		// only on a real change and only while data is valid; otherwise the value waits for the
		// next swapCursor.
		if (unitsType == null) {
			unitsType = UnitsType.DEFAULT;
		}
		if (mUnitsType != unitsType) {
			mUnitsType = unitsType;
			if (mDataValid) {
				mCursor.setUnitsType(mUnitsType);
				mDataSetObservable.notifyChanged();
			}
		}
	}
	
	public UnitsType getUnitsType() {
		return mUnitsType;
	}

	@Override
	public void onDataAdded(ObjectCursor<TimelineObject, ICheckIn> objectCursor, Collection<ICheckIn> newData) {
		mDataSetObservable.notifyChanged();
	}

	@Override
	public void onDataChanged(ObjectCursor<TimelineObject, ICheckIn> objectCursor, Collection<ICheckIn> modifiedData) {
		mDataSetObservable.notifyChanged();
	}

	@Override
	public void onDataRemoved(ObjectCursor<TimelineObject, ICheckIn> objectCursor, Collection<ICheckIn> removedData) {
		mDataSetObservable.notifyChanged();
	}

	protected void init(Context context, TimelineCursor cursor) {
		boolean cursorPresent = cursor != null;
		mCursor = cursor;
		mDataValid = cursorPresent && !cursor.isClosed();
		mContext = context;

		mUnitsType = mUserProfile.getUnitsOrDefault();

		if (cursorPresent) {
			// Units are applied only to an open cursor, but a closed cursor is still observed.
			if (mDataValid) {
				mCursor.setUnitsType(mUnitsType);
			}
			mCursor.setObjectCursorDataObserver(this);
			mLoadMoreMinTriggerSection = countMinLoadMoreSectionIndex();
		}
	}

	/**
	 * Walks the sections backwards from the last one, summing item counts until at least
	 * LOAD_MORE_THRESHOLD items are covered. It returns the index just before the last section
	 * added, clamped to 0. For item counts 4, 4, 6, 6 it adds sections 3 and 2 (12 items) and
	 * returns 1; with no sections it returns 0.
	 */
	protected int countMinLoadMoreSectionIndex() {
		final int sectionCount = getSectionsCount();
		final int lastSection = sectionCount - 1;
		int countItems = 0;
		int currentSection = lastSection;
		while ((currentSection >=0) && (countItems < LOAD_MORE_THRESHOLD)) {
			countItems += getItemsCount(currentSection);
			currentSection--;
		}
		return Math.max(currentSection, 0);
	}

	@Override
	public boolean isDataValid() {
		return mDataValid;
	}

	public void changeCursor(TimelineCursor cursor) {
		TimelineCursor old = swapCursor(cursor);
		if ((old != null) && !old.isClosed()) {
			old.close();
		}
	}

	public TimelineCursor swapCursor(TimelineCursor newCursor) {
		// The same cursor changes nothing, and null is returned so that changeCursor leaves it
		// open.
		if (newCursor == mCursor) {
			return null;
		}
		TimelineCursor oldCursor = mCursor;
		if (oldCursor != null) {
			oldCursor.setObjectCursorDataObserver(null);
		}
		mCursor = newCursor;
		if ((mCursor != null) && !mCursor.isClosed()) {
			// Units are pushed to the new cursor before it is observed or counted.
			mCursor.setUnitsType(mUnitsType);
			mCursor.setObjectCursorDataObserver(this);
			mLoadMoreMinTriggerSection = countMinLoadMoreSectionIndex();
			mDataValid = true;
			// notify the observers about the new cursor
			mDataSetObservable.notifyChanged();
		} else {
			// A null or closed cursor invalidates the data set rather than only marking it
			// changed.
			mDataValid = false;
			mDataSetObservable.notifyInvalidated();
		}
		return oldCursor;
	}

	@Override
	public int getSectionsCount() {
		final TimelineCursor cursor = mCursor;
		return (isDataValid() ?
				cursor.getSectionsCount() :
					0
				);
	}

	@Override
	public int getItemsCount(int sectionIndex) {
		final TimelineCursor cursor = mCursor;
		return (isDataValid() ?
				cursor.getItemsCount(sectionIndex) :
					0
				);
	}

	@Override
	public TimelineObject getTimelineObject(ItemPath itemPath) {
		TimelineObject timelineObject = null;

		if (isDataValid()) {
			// The section and item index of the path address the cursor directly; while data is
			// invalid the method returns null instead.
			timelineObject = mCursor.getObjectAtItemPath(itemPath.getSection(), itemPath.getItem());
		}

		return timelineObject;
	}
}
