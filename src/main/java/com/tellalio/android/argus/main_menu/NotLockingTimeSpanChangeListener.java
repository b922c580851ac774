/*
 * Time span listener that never locks: it accepts every requested switch and leaves both the
 * after-switch callback and the view setup empty, so span views keep whatever text they already
 * have.
 */
package com.tellalio.android.argus.main_menu;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.insights.InsightsStatisticsFragment;
import com.tellalio.android.argus.utils.span_range.OnTimeSpanRangeChangedListener;
import com.tellalio.android.argus.utils.span_range.TimeSpanRangeController;

import hell.views.Checkable;

public class NotLockingTimeSpanChangeListener implements OnTimeSpanRangeChangedListener {

    @Override
    public boolean shouldChangeTimeSpanRangeController(
            Activity activity, InsightsStatisticsFragment fragment, @Nullable TimeSpanRangeController controller) {
        // Allows the switch in every case, including a null controller, so no upgrade prompt is
        // ever shown.
        return true;
    }
    @Override
    public void onChangeTimeSpanRangeController(
            Activity activity, InsightsStatisticsFragment fragment,
            @Nullable TimeSpanRangeController controller) {}

    @Override
    public void setupTimeSpanRangeViewForController(Activity context, InsightsStatisticsFragment fragment,
                                                    @Nullable TimeSpanRangeController controller,
                                                    Checkable view) {}
}
