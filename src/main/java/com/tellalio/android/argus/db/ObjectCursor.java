/*
 * Declares a closeable, position-indexed read view over objects of type T, with one observer told
 * of added, changed or removed elements of type E. It also exposes a listener for hooking into an
 * ObjectDatabase's change events.
 */
package com.tellalio.android.argus.db;

import java.util.Collection;

public interface ObjectCursor<T, E> {
  public interface ObjectCursorDataObserver<T, E> {
    public void onDataAdded(ObjectCursor<T, E> objectCursor, Collection<E> newData);
    public void onDataChanged(ObjectCursor<T, E> objectCursor, Collection<E> modified);
    public void onDataRemoved(ObjectCursor<T, E> objectCursor, Collection<E> data);
  }
  public ObjectCursorDataObserver<T, E> getObjectCursorDataObserver();
  public void setObjectCursorDataObserver(final ObjectCursorDataObserver<T, E> observer);

  public void close();
  public boolean isClosed();

  public int getCount();

  public T getObjectAtPosition(final int index);

  public ObjectDatabase.OnObjectDatabaseChangeListener<E> getObjectDatabaseChangeListener();
}
