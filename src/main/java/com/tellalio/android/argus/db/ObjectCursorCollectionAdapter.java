package com.tellalio.android.argus.db;

import android.content.Context;

import com.tellalio.android.argus.utils.Log;

import hell.views.CollectionAdapter;
import hell.views.CollectionView;
import hell.views.DataSetObservable;
import hell.views.DataSetObserver;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * CollectionAdapter counterpart of ObjectCursorAdapter, with the same validity rules but its own
 * observable.
 */
public abstract class ObjectCursorCollectionAdapter<T, E> implements CollectionAdapter, ObjectCursor.ObjectCursorDataObserver<T, E> {
  private static final String LOG_TAG = ObjectCursorCollectionAdapter.class.getSimpleName();
  protected ObjectCursor<T, E> mCursor;
  protected boolean mDataValid;
  protected Context mContext;
  /**
   * A weak reference, so the adapter does not keep the collection view alive.
   */
  protected WeakReference<CollectionView> mWeakCollectionView;

  private final DataSetObservable mDataSetObservable = new DataSetObservable();

  /**
   * Adapter that exposes data from an {@link ObjectCursor} to a collection view.
   */
  public ObjectCursorCollectionAdapter(Context context, ObjectCursor<T, E> c) {
    init(context, c);
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
    mDataSetObservable.registerObserver(observer);
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
    mDataSetObservable.unregisterObserver(observer);
  }

  @Override
  public void onDataAdded(ObjectCursor<T, E> objectCursor, Collection<E> newData) {
    Log.d(LOG_TAG, "Called ObjectCursorDataObserver.onDataAdded(ObjectCursor, List)!");
    // Observers see the data as invalid until a new cursor is swapped in.
    mDataValid = false;
    // notify adapter observers
    mDataSetObservable.notifyInvalidated();
  }

  @Override
  public void onDataChanged(ObjectCursor<T, E> objectCursor, Collection<E> modifiedData) {
    Log.d(LOG_TAG, "Called ObjectCursorDataObserver.onDataChanged(ObjectCursor, List)!");
    mDataValid = false;
    // notify adapter observers
    mDataSetObservable.notifyInvalidated();
  }

  @Override
  public void onDataRemoved(ObjectCursor<T, E> objectCursor, Collection<E> removedData) {
    Log.d(LOG_TAG, "Called ObjectCursorDataObserver.onDataRemoved(ObjectCursor, List)!");
    mDataValid = false;
    // notify adapter observers
    mDataSetObservable.notifyInvalidated();
  }

  protected void init(Context context, ObjectCursor<T, E> c) {
    boolean cursorPresent = c != null;
    mCursor = c;
    // A null or closed cursor starts the adapter invalid.
    mDataValid = cursorPresent && !mCursor.isClosed();
    mContext = context;
    if (cursorPresent) {
      mCursor.setObjectCursorDataObserver(this);
    }
  }

  /**
   * Get whether or not the cursor is valid.
   */
  @Override
  public boolean isDataValid() {
    return mDataValid;
  }

  /**
   * For this version of ObjectCursorCollectionAdapter this method will always return 1.
   * @return 1
   */
  @Override
  public int getSectionsCount() {
    return 1;
  }

  /**
   * Returns the cursor.
   *
   * @return the cursor.
   */
  public ObjectCursor<T, E> getObjectCursor() {
    return mCursor;
  }


  /**
   * Change the underlying cursor to a new cursor. If there is an existing cursor it will be closed.
   *
   * @param cursor
   *          The new cursor to be used
   */
  public void changeCursor(ObjectCursor<T, E> cursor) {
    ObjectCursor<T, E> old = swapCursor(cursor);
    if ((old != null) && !old.isClosed()) {
      old.close();
    }
  }

  /**
   * Swap in a new Cursor, returning the old Cursor. Unlike changeCursor(Cursor), the returned old Cursor is <em>not</em> closed.
   *
   * @param newCursor
   *          The new cursor to be used.
   * @return Returns the previously set Cursor, or null if there was not one. If the given new Cursor is the same instance is the
   *         previously set Cursor, null is also returned.
   */
  public ObjectCursor<T, E> swapCursor(ObjectCursor<T, E> newCursor) {
    // Returning null here keeps changeCursor from closing a cursor that is still in use.
    if (newCursor == mCursor) {
      return null;
    }
    ObjectCursor<T, E> oldCursor = mCursor;
    if (oldCursor != null) {
      oldCursor.setObjectCursorDataObserver(null);
    }
    mCursor = newCursor;
    // A closed cursor is stored, but it is reported as invalid.
    if (newCursor != null && !newCursor.isClosed()) {
      newCursor.setObjectCursorDataObserver(this);
      mDataValid = true;
      // notify the observers about the new cursor
      mDataSetObservable.notifyChanged();
    } else {
      mDataValid = false;
      // notify the observers about the lack of a data set
      mDataSetObservable.notifyInvalidated();
    }
    return oldCursor;
  }
}
