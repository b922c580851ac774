/*
 * Returns the "sleepreport" map of the first check-in in a list, or null when the list is null or
 * empty; every sleep grid handler calls it in both isSupported and getCaptionAndValue, and only
 * the first check-in is consulted.
 */
package com.tellalio.android.argus.check_ins.details.sections.sleeptime;

import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.List;
import java.util.Map;

public class GridElementHandlerHelper {

    @Nullable
    public Map<String, Object> getSleepReport(final List<? extends ICheckIn> checkInsList) {
        Map<String, Object> result = null;
        if (checkInsList != null && !checkInsList.isEmpty()) {
            result = checkInsList.get(0).getPropertyAsMap("sleepreport");
        }
        return result;
    }
}
