package com.tellalio.android.argus.utils.span_range;

import android.app.Activity;

import com.tellalio.android.argus.insights.InsightsStatisticsFragment;

import hell.views.Checkable;

/**
 * Decides whether the insights screen may switch to another span range controller (week, month,
 * year or all: null) and sets up the view that selects it.
 */
public interface OnTimeSpanRangeChangedListener {

    /**
     * A null controller stands for the whole time span ("all"). Asked before any switch is made.
     */
    boolean shouldChangeTimeSpanRangeController(Activity activity, InsightsStatisticsFragment fragment,
                                                TimeSpanRangeController controller);

    void onChangeTimeSpanRangeController(Activity activity, InsightsStatisticsFragment fragment,
                                         TimeSpanRangeController controller);

    /**
     * Prepares the given view for the controller it selects; that controller may be null for
     * "all".
     */
    void setupTimeSpanRangeViewForController(Activity activity, InsightsStatisticsFragment fragment,
                                             TimeSpanRangeController controller, Checkable view);
}
