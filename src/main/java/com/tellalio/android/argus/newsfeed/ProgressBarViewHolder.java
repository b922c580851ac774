/*
 * Keeps one view inflated from the progress bar layout without a parent; getView returns null
 * until inflate has been called.
 */
package com.tellalio.android.argus.newsfeed;

import android.view.LayoutInflater;
import android.view.View;

import com.tellalio.android.argus.R;

public class ProgressBarViewHolder {
    private View view;

    public void inflate(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.type_progress_bar, null);
    }

    public View getView() {
        return view;
    }
}
