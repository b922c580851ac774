package com.tellalio.android.argus.calories.common;

import android.support.v4.app.Fragment;

/**
 * Plain fragment hosted by a {@link BaseFragmentActivity}; with no view of its own it also serves
 * as the blank placeholder while a screen loads.
 */
public class BaseFragment extends Fragment {

    /**
     * The hosting activity, or null while the fragment is detached.
     */
    public BaseFragmentActivity getParent() {
        // Throws ClassCastException when the host is any other kind of activity.
        return (BaseFragmentActivity) getActivity();
    }

    /**
     * Lets the fragment handle back itself; true when it did.
     */
    public boolean onBackPressed() {
        // By default back is not handled here and goes on to the host.
        return false;
    }
}
