/*
 * Gives the list-change callback empty bodies for whole-list changes, range changes and moves, so
 * subclasses override only the events they care about. The shared NULL instance also ignores
 * insertions and removals, giving a callback that reacts to nothing.
 */
package com.tellalio.android.argus.check_ins.sync.helpers;

/**
 * Simple helper to avoid caring about unused methods.
 */
public abstract class AbstractOnListChangeCallback extends ObservableList.OnListChangedCallback {

    /**
     * NULL has no fields, so one instance can be registered wherever a callback is required but no
     * reaction is wanted.
     */
    public static final AbstractOnListChangeCallback NULL = new AbstractOnListChangeCallback() {
        @Override
        public void onItemRangeRemoved(ObservableList sender, int positionStart, int itemCount) {

        }

        @Override
        public void onItemRangeInserted(ObservableList sender, int positionStart, int itemCount) {

        }
    };

    @Override
    public void onChanged(ObservableList sender) {

    }

    @Override
    public void onItemRangeChanged(ObservableList sender, int positionStart, int itemCount) {

    }

    @Override
    public void onItemRangeMoved(ObservableList sender, int fromPosition, int toPosition, int itemCount) {

    }
}
