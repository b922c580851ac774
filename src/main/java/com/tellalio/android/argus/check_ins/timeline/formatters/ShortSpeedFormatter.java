package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.UnitsConversionUtils;
import com.tellalio.android.argus.utils.UnitsUtils;

import java.util.Locale;

/**
 * Shows a speed in metres per second as km/h (metric) or mph (imperial) with one decimal, e.g.
 * 2.5 m/s gives "9.0" or "5.6". Units are left out unless asked for.
 */
public class ShortSpeedFormatter extends SpeedFormatter {

    public ShortSpeedFormatter() {
        this(false);
    }

    public ShortSpeedFormatter(boolean addUnits) {
        // With no units type given, UnitsType.DEFAULT is used.
        this(addUnits, UnitsType.DEFAULT);
    }

    public ShortSpeedFormatter(boolean addUnits, UnitsType unitsType) {
        super(addUnits, unitsType);
    }

    @Override
    protected String formatNumber(double metersPerSecond) {
        final double speed = getUnitsType() == UnitsType.METRIC
                ? UnitsConversionUtils.metersPerSecondToKilometersPerHour(metersPerSecond)
                : UnitsConversionUtils.metersPerSecondToMilesPerHour(metersPerSecond);
        // Negative speeds show as "0.0", never with a sign. The decimal separator follows the
        // default locale. Example: 2.5 m/s = 9 km/h, giving "9.0".
        return String.format(Locale.getDefault(), "%.1f", Math.max(0, speed));
    }

    @Override
    public CharSequence getUnit() {
        return UnitsUtils.getLongSpeedUnit(ApplicationContextProvider.getApplicationContext(), getUnitsType());
    }
}
