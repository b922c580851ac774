package com.tellalio.android.argus.insights.totals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tellalio.android.argus.utils.Log;

/**
 * Vertical linear layout manager for the totals list; the list is redrawn while its data changes
 * from several callbacks, so an inconsistency found during layout is logged instead of crashing.
 */
public class WrapContentLayoutManager extends LinearLayoutManager {

    private static final String TAG = WrapContentLayoutManager.class.getSimpleName();

    public WrapContentLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is caught, and that layout pass is abandoned. Any other
        // exception still propagates.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Inconsistent totals list during layout", e);
        }
    }
}
