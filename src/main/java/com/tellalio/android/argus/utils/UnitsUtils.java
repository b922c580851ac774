/*
 * Picks localized unit labels from string resources to match the chosen unit system. METRIC gets
 * meter, kilometer and km/h labels, and every other value gets the feet, mile and mph labels.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;

public class UnitsUtils {
    public static String getShortDistanceUnit(@NonNull Context context, @NonNull UnitsType usedUnitsType) {
        // Only METRIC selects the metric string; any other UnitsType value falls through to the
        // imperial one.
        return usedUnitsType == UnitsType.METRIC ?
                context.getString(R.string.unit_meter) :
                context.getString(R.string.unit_feet);
    }

    public static String getLongDistanceUnit(@NonNull Context context, @NonNull UnitsType usedUnitsType) {
        return usedUnitsType == UnitsType.METRIC ?
                context.getString(R.string.unit_kilometer) :
                context.getString(R.string.unit_mile);
    }

    public static String getLongSpeedUnit(@NonNull Context context, @NonNull UnitsType usedUnitsType) {
        return usedUnitsType == UnitsType.METRIC ?
                context.getString(R.string.unit_kilometers_per_hour) :
                context.getString(R.string.unit_miles_per_hour);
    }
}
