/*
 * Lazily built singleton that maps value-type keys to formatter instances created once in the
 * constructor. Several keys share one instance: duration and time, pace and speed, both heart-rate
 * keys, and calories, steps, cadence and int. A state change such as setUnitsType or
 * setRelativeUnitsHeight made through one key is therefore seen through the others. An unknown key
 * yields null.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import android.support.annotation.Nullable;

import java.util.HashMap;

public class FormatterFactory {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FormatterFactory instance = null;
    private HashMap<String, NumberFormatter> stringDoubleFormatterHashMap = new HashMap<>();

    private FormatterFactory() {
        // No units type is set here, so this formatter has an empty label and uses
        // UnitsType.DEFAULT until a caller sets one.
        final DynamicDistanceFormatter distanceFormatter = new DynamicDistanceFormatter();
        distanceFormatter.setIncludeUnits(true);

        final DurationFormatter durationFormatter = new DurationFormatter();
        // Durations always show hours, e.g. 65 s is shown as "0:01:05".
        durationFormatter.setAlwaysFull(true);

        final ShortSpeedFormatter paceFormatter = new ShortSpeedFormatter();
        paceFormatter.setAddUnits(true);

        final HeartRateFormatter heartRateFormatter = new HeartRateFormatter();
        final PercentageFormatter percentageFormatter = new PercentageFormatter();
        final IntegerFormatter integerFormatter = new IntegerFormatter();
        final ElevationFormatter elevationFormatter = new ElevationFormatter();

        stringDoubleFormatterHashMap.put("distance", distanceFormatter);
        stringDoubleFormatterHashMap.put("duration", durationFormatter);
        // Same instance as for duration, so both keys format identically.
        stringDoubleFormatterHashMap.put("time", durationFormatter);
        stringDoubleFormatterHashMap.put("pace", paceFormatter);
        // Same instance as for pace.
        stringDoubleFormatterHashMap.put("speed", paceFormatter);
        stringDoubleFormatterHashMap.put("calories", integerFormatter);
        stringDoubleFormatterHashMap.put("steps", integerFormatter);
        stringDoubleFormatterHashMap.put("elevation", elevationFormatter);
        stringDoubleFormatterHashMap.put("cadence", integerFormatter);
        stringDoubleFormatterHashMap.put("int", integerFormatter);
        stringDoubleFormatterHashMap.put("maxHeartRate", heartRateFormatter);
        stringDoubleFormatterHashMap.put("averageHeartRate", heartRateFormatter);
        stringDoubleFormatterHashMap.put("percent", percentageFormatter);
    }

    public static FormatterFactory getInstance() {
        if (instance == null)
            instance = new FormatterFactory();
        return instance;
    }

    @Nullable
    public NumberFormatter get(String type) {
        // Returns null for any key that was not registered in the constructor.
        if (stringDoubleFormatterHashMap.containsKey(type)) {
            return stringDoubleFormatterHashMap.get(type);
        }
        return null;
    }

}
