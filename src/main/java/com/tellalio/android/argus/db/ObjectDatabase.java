/*
 * Declares a store of T objects with single and list forms of put, insert, update and delete, plus
 * clear, statistic queries and queries that return ObjectCursor views. The nested listener reports
 * added, changed or removed objects as lists.
 */
package com.tellalio.android.argus.db;

import java.util.List;

public interface ObjectDatabase<T> {

  public interface OnObjectDatabaseChangeListener<T> {
    public void onObjectsAdded(List<T> data);
    public void onObjectsChanged(List<T> data);
    public void onObjectsRemoved(List<T> data);
  }

  public Number[] queryStatistics(Statistic[] statistics);
  public boolean put(T t);
  public boolean insert(T t);
  public boolean update(T t);
  public boolean delete(T t);
  public List<T> put(List<T> list);
  public List<T> insert(List<T> list);
  public List<T> delete(List<T> list);
  public List<T> update(List<T> list);
  public void clear();

  public ObjectCursor<? extends T, T> queryByProperty(final String property, final Object value);
  public ObjectCursor<? extends T, T> queryAll();
}
