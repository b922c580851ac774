/*
 * Exposes the check-ins held by a CheckInsCursor to an Android list as a ListAdapter, and leaves
 * view creation to subclasses. The adapter registers itself as the cursor's data observer, so each
 * add, change or removal in the cursor reaches list observers through a DataSetObservable. Count,
 * items and ids are read straight from the cursor, and they fall back to zero or null while no
 * open cursor is held. Cursors are replaced through swapCursor, which hands back the old cursor,
 * or through changeCursor, which also closes it.
 */
package com.tellalio.android.argus.check_ins.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.widget.ListAdapter;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.CheckInsFragmentsLoader;
import com.tellalio.android.argus.db.ObjectCursor;
import com.tellalio.android.argus.utils.Log;

import java.util.Collection;

/**
 * Adapter used by check-ins list.
 * 
 */
public abstract class CheckInsCursorListAdapter implements ListAdapter, ObjectCursor.ObjectCursorDataObserver<ICheckIn, ICheckIn>{

	private static final String LOG_TAG = CheckInsCursorListAdapter.class.getSimpleName();

	// check-ins adapter returns raw array of check-ins
	// therefore we must make sure that adapter knows when to load more data

	private static final int LOAD_MORE_THRESHOLD = 10;

	/**
	 * True only while a cursor is held that was open when it was set; every read method checks
	 * this flag instead of the cursor itself.
	 */
	protected boolean mDataValid;
	protected CheckInsCursor mCursor;
	protected Context mContext;
	protected DataSetObservable mDataSetObservable;
	/**
	 * Position from which the list counts as near its end, computed as the count minus
	 * LOAD_MORE_THRESHOLD; it is recomputed whenever an open cursor is taken.
	 */
	protected int mLoadMoreMinTriggerPosition;
	/**
	 * Starts true, and getCount clears it whenever it counts valid data; callers read and reset it
	 * through the two accessors below.
	 */
	protected boolean emptyViewCalled = true;

	public CheckInsCursorListAdapter(Context context, CheckInsCursor cursor) {
		init(context, cursor);
	}

	public void setEmptyView (boolean value) {
		emptyViewCalled = value;
	}

	public boolean getEmptyView() {
		return emptyViewCalled;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// checks for cursor leak
		if ((mCursor != null) && !mCursor.isClosed()) {
			// A cursor still open at finalization is closed here as a last resort and reported
			// with a stack trace through Log.wtf.
			mCursor.close();
			String message = "Underlying cursor has not been closed before finalize() method has been called! Please fix your code!";
			Log.wtf(LOG_TAG,
					message, new RuntimeException(
							message));
		}
	}

	public void setCheckInsFragmentsLoader(
			CheckInsFragmentsLoader checkInsFragmentsLoader) {
		mCheckInsFragmentsLoader = checkInsFragmentsLoader;
	}

	protected CheckInsFragmentsLoader mCheckInsFragmentsLoader;
	public CheckInsFragmentsLoader getCheckInsFragmentsLoader() {
		return mCheckInsFragmentsLoader;
	}
	
	@Override
	public void onDataAdded(ObjectCursor<ICheckIn, ICheckIn> objectCursor, Collection<ICheckIn> newData) {
		// Each cursor callback, whatever data it carries, becomes a generic change so the list
		// re-reads counts and rows.
		mDataSetObservable.notifyChanged();
	}

	@Override
	public void onDataChanged(ObjectCursor<ICheckIn, ICheckIn> objectCursor, Collection<ICheckIn> modifiedData) {
		mDataSetObservable.notifyChanged();
	}

	@Override
	public void onDataRemoved(ObjectCursor<ICheckIn, ICheckIn> objectCursor, Collection<ICheckIn> removedData) {
		mDataSetObservable.notifyChanged();
	}

	protected void init(Context context, CheckInsCursor cursor) {
		boolean cursorPresent = cursor != null;
		mDataSetObservable = new DataSetObservable();
		mCursor = cursor;
		mDataValid = cursorPresent && !cursor.isClosed();
		mContext = context;
		if (cursorPresent) {
			mCursor.setObjectCursorDataObserver(this);
			// Runs only after mCursor and mDataValid are set, because getCount reads both; run any
			// earlier, it would see a count of zero.
			mLoadMoreMinTriggerPosition = countMinLoadMorePosition();
		}
	}

	protected int countMinLoadMorePosition() {
		// With 25 check-ins this gives 15; with 4 it clamps to 0.
		return Math.max(getCount() - LOAD_MORE_THRESHOLD, 0);
	}

	public boolean isDataValid() {
		return mDataValid;
	}

	public void changeCursor(CheckInsCursor cursor) {
		CheckInsCursor old = swapCursor(cursor);
		// Closes the replaced cursor unless swapCursor returned null because the same cursor was
		// passed, or the old cursor is already closed.
		if ((old != null) && !old.isClosed()) {
			old.close();
		}
	}

	public CheckInsCursor swapCursor(CheckInsCursor newCursor) {
		// Passing the current cursor changes nothing and returns null, so changeCursor won't close
		// the cursor that is still in use.
		if (newCursor == mCursor) {
			return null;
		}
		CheckInsCursor oldCursor = mCursor;
		if (oldCursor != null) {
			// Detached first so callbacks from the outgoing cursor no longer reach this adapter.
			oldCursor.setObjectCursorDataObserver(null);
		}
		mCursor = newCursor;
		if ((mCursor != null) && !mCursor.isClosed()) {
			mCursor.setObjectCursorDataObserver(this);
			mDataValid = true;
			mLoadMoreMinTriggerPosition = countMinLoadMorePosition();
			// notify the observers about the new cursor
			mDataSetObservable.notifyChanged();
		} else {
			// A null or closed cursor invalidates the data set instead of only marking it changed.
			mDataValid = false;
			mDataSetObservable.notifyInvalidated();
		}
		return oldCursor;
	}

	////////////////////////////
	//
	// ListAdapter methods
	//
	////////////////////////////

	// get the count of individual items in the list
	@Override
	public int getCount() {
		final CheckInsCursor cursor = mCursor;
		int r = 0;
		if (isDataValid()) {
			// Clears the empty-view flag as a side effect whenever valid data is counted, even
			// when the count is zero.
			setEmptyView(false);
			r = cursor.getCount();
		}
		return r;
	}
	
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	// returns an object check-in at given row's position
	public ICheckIn getItem(int position) {
		final CheckInsCursor cursor = mCursor;
		return (isDataValid() ?
				cursor.getObjectAtPosition(position) :
					null);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	private static long hash(String s) {
		long h = 0;
		if (s != null) {
			// Polynomial hash with multiplier 31, started from a fixed seed; the long arithmetic
			// wraps on overflow, and a null string yields 0.
			h = 1125899906842597L;
			int len = s.length();
			for (int i = 0; i < len; i++) {
				h = 31 * h + s.charAt(i);
			}
		}

		return h;
	}

	@Override
	public long getItemId(int position) {
		long rv = 0;
		ICheckIn curCheckIn = getItem(position);
		if (curCheckIn != null) {
			// The id comes from the check-in's remote id rather than its position, which is what
			// lets hasStableIds return true; a position with no item gets 0.
			rv = hash(curCheckIn.getRemoteId()); 
		}
		return rv;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mDataSetObservable.unregisterObserver(observer);
	}

}
