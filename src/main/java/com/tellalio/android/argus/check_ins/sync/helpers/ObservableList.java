/*
 * Declares a List that lets observers register callbacks for its changes: whole-list changes, and
 * range inserts, removals, updates and moves, each given by a start position and an item count.
 */
package com.tellalio.android.argus.check_ins.sync.helpers;

import java.util.List;

public interface ObservableList<T> extends List<T> {
    void addOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> callback);
    void removeOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> callback);
    /**
     * Subclasses must implement all five events; AbstractOnListChangeCallback supplies empty
     * defaults.
     */
    abstract class OnListChangedCallback<T extends ObservableList> {

        public abstract void onChanged(T sender);
        public abstract void onItemRangeChanged(T sender, int positionStart, int itemCount);
        public abstract void onItemRangeInserted(T sender, int positionStart, int itemCount);
        public abstract void onItemRangeMoved(T sender, int fromPosition, int toPosition, int itemCount);
        public abstract void onItemRangeRemoved(T sender, int positionStart, int itemCount);
    }
}
