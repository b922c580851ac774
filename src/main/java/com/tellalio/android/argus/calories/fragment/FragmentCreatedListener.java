/*
 * Receives each fragment along with the index it was created at.
 */
package com.tellalio.android.argus.calories.fragment;

import android.support.v4.app.Fragment;

public interface FragmentCreatedListener {
    void fragmentCreatedAtIndex(int index, Fragment fragment);
}
