/*
 * Supplies the sleep report chart. It claims check-ins of type "sleepreport", names "charts" as
 * the property to load, and creates a SleepTimeBarGraphAdapter. It also converts the loaded data
 * into chart elements for that adapter's prepareData. Only the first list entry is read: a map
 * whose "x" list gives each element's timestamp and whose "y" list gives its percent.
 */
package com.tellalio.android.argus.view.charts.sleeptime;

import android.content.Context;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.view.charts.BarGraphAdapter;
import com.tellalio.android.argus.view.charts.BarGraphDataLoadStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SleepTimeBarGraphLoadStrategy extends BarGraphDataLoadStrategy<SleepTimeChartElement> {
    @Override
    public String getHandledType() {
        return "sleepreport";
    }

    @Override
    public List<SleepTimeChartElement> convertCheckInFragmentToChartElement(ICheckIn checkIn, List loadedStepsProfile, UserProfile profile) throws Exception {
        List<SleepTimeChartElement> stepsProfiles;
        if (loadedStepsProfile != null) {
            // A non-empty list holding a map is required; an empty list or a different shape
            // throws, and the declared Exception passes that on.
            HashMap<String, Object> chartsObject = ((HashMap) loadedStepsProfile.get(0));
            ArrayList<Number> alertnessArray = (ArrayList<Number>) chartsObject.get("y");
            ArrayList<Number> timeOffsetArray = (ArrayList<Number>) chartsObject.get("x");
            stepsProfiles = new ArrayList<>(alertnessArray.size());
            // Values are paired only up to the shorter list, so extra entries in either list are
            // ignored.
            for (int i = 0; i < alertnessArray.size() && i < timeOffsetArray.size(); i++) {
                SleepTimeChartElement stepsProfile = new SleepTimeChartElement();
                stepsProfile.setTimestamp(timeOffsetArray.get(i).longValue());
                stepsProfile.setPercent(alertnessArray.get(i).floatValue());
                stepsProfiles.add(stepsProfile);
            }
            // Sorted by offset, earliest first.
            Collections.sort(stepsProfiles);
        } else {
            stepsProfiles = new ArrayList<>();
        }
        return stepsProfiles;
    }

    @Override
    public BarGraphAdapter getAdapter(Context context) {
        return new SleepTimeBarGraphAdapter(context);
    }

    @Override
    public String getPropertyName() {
        return "charts";
    }
}
