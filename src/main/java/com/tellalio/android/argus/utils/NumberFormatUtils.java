/*
 * Creates English-locale number formatters without digit grouping, and converts a Double to float
 * by formatting it with one and parsing the text back.
 */
package com.tellalio.android.argus.utils;

import java.text.NumberFormat;
import java.util.Locale;

public class NumberFormatUtils {

    /**
     * Returns a new formatter on each call; the English locale gives a '.' decimal separator that
     * Float.valueOf can parse.
     */
    public static NumberFormat newInstance() {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        numberFormat.setGroupingUsed(false);
        return numberFormat;
    }

    public static float safeParse(Double weight) {
        NumberFormat nf = NumberFormatUtils.newInstance();

        float floatValue = 0f;
        try {
            // Formatting keeps at most three fraction digits by NumberFormat default, so 72.34567
            // becomes "72.346" and then 72.346f; on a parse failure the result stays 0.
            floatValue = Float.valueOf(nf.format(weight));
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        return floatValue;
    }
}
