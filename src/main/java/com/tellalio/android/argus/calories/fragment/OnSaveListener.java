/*
 * Contract for a save action that receives the save button and progress bar, so implementers can
 * toggle them while saving.
 */
package com.tellalio.android.argus.calories.fragment;

import android.widget.ProgressBar;
import android.widget.TextView;

public interface OnSaveListener {
    void save(TextView save, ProgressBar mProgressBar);
}
