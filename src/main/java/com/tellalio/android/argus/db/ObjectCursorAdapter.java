package com.tellalio.android.argus.db;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tellalio.android.argus.utils.Log;

import java.util.Collection;

/**
 * BaseAdapter backed by an ObjectCursor; any data change makes the adapter invalid until a cursor
 * is swapped in again.
 */
public abstract class ObjectCursorAdapter<T, E> extends BaseAdapter implements ObjectCursor.ObjectCursorDataObserver<T, E> {
  private static final String LOG_TAG = ObjectCursorAdapter.class.getSimpleName();
  protected ObjectCursor<T, E> mCursor;
  protected boolean mDataValid;
  protected Context mContext;

  /**
   * Adapter that exposes data from an {@link ObjectCursor} to a list widget.
   */
  public ObjectCursorAdapter(Context context, ObjectCursor<T, E> c) {
    init(context, c);
  }

  @Override
  public void onDataAdded(ObjectCursor<T, E> objectCursor, Collection<E> newData) {
    Log.d(LOG_TAG, "Called ObjectCursorDataObserver.onDataAdded(ObjectCursor, List)!");
    // Once a change arrives, getCount returns 0 and getView throws until swapCursor installs a new
    // open cursor.
    mDataValid = false;
    // notify adapter observers
    notifyDataSetInvalidated();
  }

  @Override
  public void onDataChanged(ObjectCursor<T, E> objectCursor, Collection<E> modifiedData) {
    Log.d(LOG_TAG, "Called ObjectCursorDataObserver.onDataChanged(ObjectCursor, List)!");
    mDataValid = false;
    // notify adapter observers
    notifyDataSetInvalidated();
  }

  @Override
  public void onDataRemoved(ObjectCursor<T, E> objectCursor, Collection<E> removedData) {
    Log.d(LOG_TAG, "Called ObjectCursorDataObserver.onDataRemoved(ObjectCursor, List)!");
    mDataValid = false;
    // notify adapter observers
    notifyDataSetInvalidated();
  }

  protected void init(Context context, ObjectCursor<T, E> c) {
    boolean cursorPresent = c != null;
    mCursor = c;
    // A null or already closed cursor leaves the adapter invalid from the start.
    mDataValid = cursorPresent && !mCursor.isClosed();
    mContext = context;
    if (cursorPresent) {
      mCursor.setObjectCursorDataObserver(this);
    }
  }

  /**
   * Get whether or not the cursor is valid.
   */
  protected boolean isDataValid() {
    return mDataValid;
  }

  /**
   * Returns the cursor.
   * 
   * @return the cursor.
   */
  public ObjectCursor<T, E> getObjectCursor() {
    return mCursor;
  }

  @Override
  public int getCount() {
    ObjectCursor<T, E> oc = getObjectCursor();
    // Reports an empty list while invalid, so the list never asks for rows from a stale cursor.
    return isDataValid() ? oc.getCount() : 0;
  }

  @Override
  public T getItem(int position) {
    ObjectCursor<T, E> oc = getObjectCursor();
    // Returns null while the data is invalid.
    return isDataValid() ? oc.getObjectAtPosition(position) : null;
  }

  /**
   * Always reports stable IDs.
   *
   * @return <code>true</code>.
   */
  @Override
  public boolean hasStableIds() {
    // The adapter still claims stable IDs, so subclasses must return ids that stay the same for
    // the same item.
    return true;
  }

  /**
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ObjectCursor<T, E> oc = getObjectCursor();
    // Callers check getCount first; while invalid it is 0, so this is only reached by a direct
    // call.
    if (!isDataValid()) {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    T t = oc.getObjectAtPosition(position);

    View v;
    if (convertView == null) {
      // A recycled view skips newView, so bindView must reset everything it sets.
      v = newView(mContext, position, parent);
    } else {
      v = convertView;
    }
    bindView(v, mContext, t, position);

    return v;
  }

  /**
   * @see android.widget.Adapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    ObjectCursor<T, E> oc = getObjectCursor();
    if (!isDataValid()) {
      throw new IllegalStateException("this should only be called when the cursor is valid");
    }
    T t = oc.getObjectAtPosition(position);

    View v;
    if (convertView == null) {
      v = newDropDownView(mContext, position, parent);
    } else {
      v = convertView;
    }
    bindDropDownView(v, mContext, t, position);

    return v;
  }

  /**
   * Makes a new view to hold the data pointed to by cursor.
   * 
   * @param context
   *          Interface to application's global information
   * @param position
   *          The position of the item within the adapter's data set of the item for which to create a new view.
   * @param parent
   *          The parent to which the new view is attached to
   * 
   * @return the newly created view.
   */
  public abstract View newView(Context context, int position, ViewGroup parent);

  /**
   * Create a new drop down view. This is called by spinners to create the views for the dropdown list. Default implementation
   * calls {@link #newView(android.content.Context, int, ViewGroup)} to create the views.
   * 
   * @param context
   *          Interface to application's global information
   * @param parent
   *          The parent to which the new view is attached to
   * 
   * @param position
   *          The position of the item within the adapter's data set of the item for which to create a new view.
   * 
   * @return the newly created view.
   */
  public View newDropDownView(Context context, int position, ViewGroup parent) {
    return newView(context, position, parent);
  }

  /**
   * Bind an existing view to the data pointed to by t
   * 
   * @param view
   *          Existing view, returned earlier by newView
   * @param context
   *          Interface to application's global information
   * @param t
   *          The object data to bind to the view
   * @param position
   */
  public abstract void bindView(View view, Context context, T t, int position);

  /**
   * Bind an existing view to the data pointed to by cursor to be used in calling views in the spinner dropdown list.
   * The default calls {@link ObjectCursorAdapter#bindView(android.view.View, android.content.Context, Object, int)}.
   * 
   * @param view
   *          Existing view, returned earlier by newDropDownView
   * @param context
   *          Interface to application's global information
   * @param t
   *          The object data to bind to the view
   * @param position
   */
  public void bindDropDownView(View view, Context context, T t, int position) {
    bindView(view, context, t, position);
  }

  /**
   * Change the underlying cursor to a new cursor. If there is an existing cursor it will be closed.
   * 
   * @param cursor
   *          The new cursor to be used
   */
  public void changeCursor(ObjectCursor<T, E> cursor) {
    // The old cursor is closed only when it differs from the new one, because swapCursor returns
    // null for the same instance.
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
    // Swapping in the same instance changes nothing, including the valid flag after an
    // invalidation.
    if (newCursor == mCursor) {
      return null;
    }
    ObjectCursor<T, E> oldCursor = mCursor;
    if (oldCursor != null) {
      // The observer is detached so events from the old cursor no longer invalidate this adapter.
      oldCursor.setObjectCursorDataObserver(null);
    }
    mCursor = newCursor;
    // A closed new cursor is stored, but it is treated like no data.
    if (newCursor != null && !newCursor.isClosed()) {
      newCursor.setObjectCursorDataObserver(this);
      mDataValid = true;
      // notify the observers about the new cursor
      notifyDataSetChanged();
    } else {
      mDataValid = false;
      // notify the observers about the lack of a data set
      notifyDataSetInvalidated();
    }
    return oldCursor;
  }

  /**
   * <p>
   * Converts the cursor into a CharSequence. Subclasses should override this method to convert their results. The default
   * implementation returns an empty String for null values or the default String representation of the value.
   * </p>
   * 
   * @param cursor
   *          the cursor to convert to a CharSequence
   * @return a CharSequence representing the value
   */
  public CharSequence convertToString(Cursor cursor) {
    // Takes an android.database.Cursor rather than an ObjectCursor; null gives "".
    return cursor == null ? "" : cursor.toString();
  }
}
