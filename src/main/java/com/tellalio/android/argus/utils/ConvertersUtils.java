/*
 * Maps the user's unit system to the converter used for length, height, weight and sleep time.
 * Each category is a HashMap filled in a static block and wrapped as an unmodifiable map. Each
 * getter is a plain lookup that returns null for any UnitsType without an entry. Only IMPERIAL and
 * METRIC are present.
 */
package com.tellalio.android.argus.utils;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.utils.units_converts.CentimeterUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.FeetUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.InchUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.PoundUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.SIUnitPassThroughConverter;
import com.tellalio.android.argus.utils.units_converts.UnitsConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *<h1>ConvertersUtils</h1>
 * ConvertersUtils class is the collection of length, height, weight and time converters used in the application according to the unit system selected by the user
 *
 *@see UnitsConverter
 *@see InchUnitsConverter
 *@see CentimeterUnitsConverter
 *@see FeetUnitsConverter
 *@see PoundUnitsConverter
 *@see SIUnitPassThroughConverter
 * */
public class ConvertersUtils {

    private static final Map<UnitsType,UnitsConverter> LENGTH_CONVERTERS;
    static {
        // Sized for the two entries each map holds.
        HashMap<UnitsType,UnitsConverter> lengthConverter = new HashMap<>(2);
        lengthConverter.put(UnitsType.IMPERIAL, new InchUnitsConverter());
        lengthConverter.put(UnitsType.METRIC, new CentimeterUnitsConverter());

        // Wrapping makes a put through the shared map throw UnsupportedOperationException, so the
        // converters are fixed once the class is loaded.
        LENGTH_CONVERTERS = Collections.unmodifiableMap(lengthConverter);
    }

    public static UnitsConverter getLengthConverter(final UnitsType unitsType) {
        return LENGTH_CONVERTERS.get(unitsType);
    }

    private static final Map<UnitsType,UnitsConverter> HEIGHT_CONVERTERS;
    static {
        HashMap<UnitsType,UnitsConverter> heightConverter = new HashMap<>(2);
        // Imperial heights use the feet-backed converter that labels its unit "in", unlike the
        // inch converter used for imperial lengths.
        heightConverter.put(UnitsType.IMPERIAL, new CheatedFeetUnitConverter());
        heightConverter.put(UnitsType.METRIC, new CentimeterUnitsConverter());

        HEIGHT_CONVERTERS = Collections.unmodifiableMap(heightConverter);
    }

    public static UnitsConverter getHeightConverter(final UnitsType unitsType) {
        return HEIGHT_CONVERTERS.get(unitsType);
    }

    private static final Map<UnitsType,UnitsConverter> WEIGHT_CONVERTERS;
    static {
        HashMap<UnitsType,UnitsConverter> weightConverter = new HashMap<>(2);
        weightConverter.put(UnitsType.IMPERIAL, new PoundUnitsConverter());
        // Metric weight is already in SI units, so values pass through unchanged, labelled "kg".
        weightConverter.put(UnitsType.METRIC, new SIUnitPassThroughConverter("kg"));

        WEIGHT_CONVERTERS = Collections.unmodifiableMap(weightConverter);
    }

    public static UnitsConverter getWeightConverter(final UnitsType unitsType) {
        return WEIGHT_CONVERTERS.get(unitsType);
    }

    private static final Map<UnitsType,UnitsConverter> SLEEPTIME_CONVERTERS;
    static {
        HashMap<UnitsType,UnitsConverter> minConverter = new HashMap<>(2);
        // Sleep time is in minutes in both systems, so both keys get a pass-through labelled
        // "min".
        minConverter.put(UnitsType.IMPERIAL, new SIUnitPassThroughConverter("min"));
        minConverter.put(UnitsType.METRIC, new SIUnitPassThroughConverter("min"));

        SLEEPTIME_CONVERTERS = Collections.unmodifiableMap(minConverter);
    }

    public static UnitsConverter getSleepTimeConverter(final UnitsType unitsType) {
        return SLEEPTIME_CONVERTERS.get(unitsType);
    }

    /**
     * Delegates to the feet units converter but reports its unit as inches.
     */
    private static final class CheatedFeetUnitConverter implements UnitsConverter {
        /**
         * Every conversion is delegated to this instance; only the unit abbreviation differs from
         * the feet converter.
         */
        FeetUnitsConverter mFeetUnitsConverter = new FeetUnitsConverter();

        @Override
        public double convertFromSIUnits(final double valueInMeters) {
            return mFeetUnitsConverter.convertFromSIUnits(valueInMeters);
        }

        @Override
        public double convertToSIUnits(final double valueInInches) {
            // The value goes to the feet converter unchanged, whatever its parameter name says.
            return mFeetUnitsConverter.convertToSIUnits(valueInInches);
        }

        @Override
        public CharSequence unitAbbreviation() {
            // Returns this fixed abbreviation regardless of the feet converter's own abbreviation.
            return "in";
        }
    }


}
