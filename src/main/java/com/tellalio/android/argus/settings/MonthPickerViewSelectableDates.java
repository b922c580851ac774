package com.tellalio.android.argus.settings;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

/**
 * Maps years to months, allowing to choose from selectable {@link MonthAndYear} entries.
 */
class MonthPickerViewSelectableDates {

    private static final String LOG_TAG = MonthPickerViewSelectableDates.class.getSimpleName();
    /**
     * The month lists keep duplicates and stay in insertion order until getMonthsFor sorts them.
     */
    private Map<Integer, ArrayList<Integer>> yearsToMonths = new HashMap<>();

    MonthPickerViewSelectableDates(@NonNull List<MonthAndYear> monthsAndYears) {
        Assert.assertNotNull("monthsAndYears", monthsAndYears);
        for (MonthAndYear monthAndYear : monthsAndYears) {
            int year = monthAndYear.getYear();
            int month = monthAndYear.getMonth();
            if (!yearsToMonths.containsKey(year)) {
                yearsToMonths.put(year, new ArrayList<Integer>());
            }
            yearsToMonths.get(year).add(month);
        }
    }

    /**
     * Returns a new ascending list on each call. Picker indices refer to positions in this order.
     */
    @SuppressWarnings("unchecked")
    List<Integer> getYears() {
        Set<Integer> years = yearsToMonths.keySet();
        List<Integer> sortedYears = new ArrayList<>(years);
        Collections.sort(sortedYears);
        return sortedYears;
    }

    @SuppressWarnings("unchecked")
    List<Integer> getMonthsFor(int year) {
        List months;
        if (!yearsToMonths.containsKey(year)) {
            months = Collections.emptyList();
        } else {
            months = yearsToMonths.get(year);
            Collections.sort(months);
        }
        return months;
    }

    /**
     * Finds a month among {@code availableMonths} closest to the {@code selectedMonth}.
     *
     * Example: {@code selectedMonth} is 5
     * {@code availableMonts} is [1, 2, 9, 9]
     * The number 1 will be returned as closest to the 5.
     *
     * If {@code availableMonths} contains a 5 then it's index will be returned.
     * If {@code availableMonths} is empty then {@code null} will be returned as means of handling this scenario
     * gracefully. In real world scenario this returning null is not expected of course.
     *
     * @param selectedMonth month to be used as reference point
     * @param availableMonths monts to find a month closest to {@code selectedMonth} in
     * @return 0-based index of a month in {@code availableMonths} that is closest to the {@code selectedMonth} or null
     * if {@code availableMonts} is empty
     */
    @Nullable
    Integer getClosestMonth(int selectedMonth, List<Integer> availableMonths) {
        if (availableMonths.isEmpty()) {
            // this shouldn't happen in this app if things are not broken
            Log.e(LOG_TAG, "availableMonths list is empty - this can lead to unpleasant consequences and indicates an implementation error");
            return null;
        }
        Integer distance = null;
        Integer closest  = null;
        for (Integer available : availableMonths) {
            int currentDistance = Math.abs(selectedMonth - available);
            // The strict comparison makes ties go to the first month seen, which is the smaller
            // one when the list is sorted. For 5 and [3, 7], month 3 wins.
            if (distance == null || currentDistance < distance) {
                distance = currentDistance;
                closest  = available;
            }
        }
        // indexOf gives the first position, so duplicate months map to their first occurrence.
        return availableMonths.indexOf(closest);
    }
}
