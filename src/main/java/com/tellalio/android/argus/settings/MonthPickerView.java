/*
 * Lets the user pick a month and year only from a given list of allowed dates, using two
 * index-based number pickers. setSelectableDates builds a year-to-months lookup, fills the year
 * picker with sorted years and the month picker with that year's sorted months. Changing the year
 * refills the month picker and moves it to the month nearest the one the user last chose.
 * getSelected maps both picker indexes back to real values, so setSelectableDates must run before
 * it, or the lookup is still null.
 */
package com.tellalio.android.argus.settings;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.util.List;

import junit.framework.Assert;

/**
 * Complex month picker widget that allows for selecting only those months and years that were pre-configured using
 * {@link #setSelectableDates(List)}.
 */
public class MonthPickerView extends LinearLayout {

    private static final int LAYOUT_ID = R.layout.month_picker;

    private NumberPicker mYearPicker;
    private NumberPicker mMonthPicker;
    /**
     * Stays null until setSelectableDates runs; every index-to-value lookup goes through it.
     */
    private MonthPickerViewSelectableDates mSelectableDates;
    /**
     * Holds the month value the user last picked, not a picker index, so it can be matched against
     * a different year's months.
     */
    private Integer userSelectedMonth;

    public MonthPickerView(Context context) {
        super(context);
        initialize(context);
    }

    public MonthPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public MonthPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public void setSelectableDates(@NonNull List<MonthAndYear> monthsAndYears) {
        setSelectableDates(monthsAndYears, null);
    }

    /**
     * With no preselection the latest entry is used; an explicit one must be in the list.
     */
    public void setSelectableDates(@NonNull List<MonthAndYear> monthsAndYears, @Nullable MonthAndYear preselectedValue) {
        Assert.assertNotNull("monthsAndYears", monthsAndYears);
        Assert.assertFalse("monthsAndYears must not be empty", monthsAndYears.isEmpty());
        if (preselectedValue == null) {
            preselectedValue = MonthAndYear.latest(monthsAndYears);
        } else {
            Assert.assertTrue("preselectedValue must be present on the list", monthsAndYears.contains(preselectedValue));
        }
        mSelectableDates = new MonthPickerViewSelectableDates(monthsAndYears);
        populateYearPicker(mSelectableDates.getYears(), preselectedValue);
    }

    /**
     * Arguments are passed as month first, then year.
     */
    public MonthAndYear getSelected() {
        return new MonthAndYear(getSelectedMonth(), getSelectedYear());
    }

    private void initialize(Context context) {
        LayoutInflater.from(context).inflate(LAYOUT_ID, this, true);
        mYearPicker = (NumberPicker) findViewById(R.id.year_picker);
        mMonthPicker = (NumberPicker) findViewById(R.id.month_picker);
        // Only this listener updates userSelectedMonth, so refilling the month picker after a year
        // change doesn't overwrite the remembered choice.
        mMonthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                userSelectedMonth = getSelectedMonth();
            }
        });
    }

    /**
     * Picker values are indexes 0..n-1 into the sorted years, and the year strings are shown in
     * their place. For example, years [2019, 2021] give values 0..1 labelled "2019" and "2021".
     */
    private void populateYearPicker(List<Integer> years, MonthAndYear value) {
        mYearPicker.setMinValue(0);
        mYearPicker.setMaxValue(years.size() - 1);
        mYearPicker.setDisplayedValues(getYearNamesFor(years));
        mYearPicker.setWrapSelectorWheel(false);
        mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onYearChanged(getSelectedYear());
            }
        });

        // Selects the preselected year by its index in the sorted list.
        mYearPicker.setValue(mSelectableDates.getYears().indexOf(value.getYear()));

        List<Integer> months = mSelectableDates.getMonthsFor(years.get(mYearPicker.getValue()));
        // Primes the remembered month with the preselected one, so populateMonthPicker selects it.
        userSelectedMonth = months.get(months.indexOf(value.getMonth()));
        populateMonthPicker(months);
    }

    private void onYearChanged(int year) {
        List<Integer> availableMonths = mSelectableDates.getMonthsFor(year);
        populateMonthPicker(availableMonths);
    }

    /**
     * The month picker also works by index. With a month remembered, it lands on the nearest
     * available month. For example, remembered 5 with months [1, 2, 9] gives distances 4, 3, 4, so
     * index 1 (month 2) is chosen. On a tie the earlier month wins.
     */
    private void populateMonthPicker(List<Integer> availableMonths) {
        int oldMaxValue = mMonthPicker.getMaxValue();
        int newMaxValue = availableMonths.size() - 1;
        // Pulls the current index back into range before the range shrinks.
        if (mMonthPicker.getValue() > newMaxValue) {
            mMonthPicker.setValue(0);
        }
        String[] monthNames = getMonthNamesFor(availableMonths);
        // When the range grows, the longer name array goes in before the max is raised; when it
        // shrinks, the max is lowered first. Either way the names array always covers the index
        // range.
        if (oldMaxValue <= newMaxValue) {
            mMonthPicker.setDisplayedValues(monthNames);
        }
        mMonthPicker.setMinValue(0);
        mMonthPicker.setMaxValue(newMaxValue);
        if (oldMaxValue > newMaxValue) {
            mMonthPicker.setDisplayedValues(monthNames);
        }
        if (userSelectedMonth != null) {
            Integer closestMonth = mSelectableDates.getClosestMonth(userSelectedMonth, availableMonths);
            if (closestMonth != null)
                mMonthPicker.setValue(closestMonth);
        }
    }

    /**
     * Reads the month index against the currently selected year's sorted months.
     */
    private int getSelectedMonth() {
        int index = mMonthPicker.getValue();
        return mSelectableDates.getMonthsFor(getSelectedYear()).get(index);
    }

    private int getSelectedYear() {
        int index = mYearPicker.getValue();
        return mSelectableDates.getYears().get(index);
    }

    private String[] getMonthNamesFor(List<Integer> availableMonths) {
        String[] monthNames = new String[availableMonths.size()];
        int i = 0;
        for (Integer month : availableMonths) {
            monthNames[i++] = DateUtils.getFullMonthName(month);
        }
        return monthNames;
    }

    private String[] getYearNamesFor(List<Integer> years) {
        String[] strings = new String[years.size()];
        for (int i = 0; i < years.size(); i++) {
            strings[i] = years.get(i).toString();
        }
        return strings;
    }

}
