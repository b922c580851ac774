/*
 * Row models for the totals list. Each item pairs a fixed caption with a value the presenter sets
 * after loading, and it turns that value into display text. A null value is shown as an empty
 * string.
 */
package com.tellalio.android.argus.insights.totals;

import com.tellalio.android.argus.check_ins.timeline.formatters.HourAndMinutesDurationFormatter;

class TotalsItems {
    public static abstract class TotalsItem<T> {
        public final String caption;

        /**
         * Package-private and written directly by the presenter; null means not loaded yet.
         */
        T value;

        public TotalsItem(String caption) {
            this.caption = caption;
        }

        abstract String getType();

        String getFormattedValue() {
            return value != null ? String.valueOf(value) : "";
        }
    }

    public static class TotalSleepDuration extends TotalsItem<Double> {
        private static HourAndMinutesDurationFormatter formatter = new HourAndMinutesDurationFormatter();

        public TotalSleepDuration(String caption) {
            super(caption);
        }

        @Override
        String getType() {
            return "sleepreport";
        }

        @Override
        String getFormattedValue() {
            // A set value is formatted as hours and minutes by the shared formatter; null falls
            // back to the base class and gives "".
            return value != null ? formatter.format(value).toString() : super.getFormattedValue();
        }
    }

    /**
     * Uses the base formatting, so a count of 170 is shown as "170".
     */
    public static class TotalHeartMeasurementsCount extends TotalsItem<Integer> {
        public TotalHeartMeasurementsCount(String caption) {
            super(caption);
        }

        @Override
        String getType() {
            return "heartrate";
        }
    }
}
