package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.decorators.CharSequenceDecorator;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.UnitsConversionUtils;
import com.tellalio.android.argus.utils.UnitsUtils;

import java.util.Locale;

/**
 * Shows a speed in metres per second as a pace: minutes and seconds per kilometre (metric) or
 * per mile (imperial), e.g. 2.5 m/s gives "6:40" per km. A speed too slow to give a pace under
 * 100 minutes (standing still included) is shown as the infinity sign, which the GPS screen tests
 * for. Note the argument order of the constructor: units type, then whether to add units.
 */
public class ShortPaceFormatter extends SpeedFormatter {
    static final String INFINITY = "\u221E";
    /**
     * 6000 seconds. At that pace or slower the infinity sign is shown.
     */
    private static final double MAX_PACE_SECONDS = 100 * 60;

    public ShortPaceFormatter() {
        this(UnitsType.DEFAULT, false);
    }

    public ShortPaceFormatter(UnitsType unitsType, boolean addUnits) {
        // Note that the superclass takes its arguments in the other order.
        super(addUnits, unitsType);
    }

    @Override
    protected String formatNumber(double metersPerSecond) {
        // Metres in one displayed distance unit: 1000 for a kilometre, or a mile in metres.
        final double unitLength = getUnitsType() == UnitsType.METRIC ? 1000.0 : UnitsConversionUtils.milesToMeters(1);
        // !(x > 0) also catches zero, negative and NaN speeds. Example: 1000 / 0.16 m/s = 6250 s,
        // which is at least 6000, so the infinity sign is shown.
        if (!(metersPerSecond > 0) || unitLength / metersPerSecond >= MAX_PACE_SECONDS) {
            return INFINITY;
        }
        // Rounding to whole seconds before the split keeps ":60" from appearing. Example: 399.6 s
        // rounds to 400, giving "6:40".
        final long seconds = Math.round(unitLength / metersPerSecond);
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public CharSequence getUnit() {
        return "/" + UnitsUtils.getLongDistanceUnit(ApplicationContextProvider.getApplicationContext(), getUnitsType());
    }

    /**
     * The infinity sign comes alone, without units.
     */
    @Override
    public CharSequence format(Number metersPerSecond, CharSequenceDecorator charSequenceDecorator) {
        // The number is formatted once here only to test for infinity, so super.format formats it
        // again.
        if (metersPerSecond != null && INFINITY.equals(formatNumber(metersPerSecond.doubleValue()))) {
            return INFINITY;
        }
        return super.format(metersPerSecond, charSequenceDecorator);
    }
}
