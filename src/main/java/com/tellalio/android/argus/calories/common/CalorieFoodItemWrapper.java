package com.tellalio.android.argus.calories.common;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.utils.NumberFormatUtils;

import java.text.NumberFormat;

/**
 * Binds one food row (cell_child_recent_list): name, brand and serving unit, total calories and,
 * for a checkable row, the selection checkbox.
 */
public class CalorieFoodItemWrapper {

    /**
     * Told when the user checks or unchecks the row's food.
     */
    public interface IItemCheckChangedListener {
        void onItemCheckChanged(CheckBox checkBox, boolean checked, FoodSearchData foodItem);
    }

    private final View row;
    private final TextView name;
    private final TextView details;
    private final TextView calories;
    private final CheckBox checkBox;
    private FoodSearchData foodItem;
    private IItemCheckChangedListener listener;

    /**
     * A checkable row shows the box and reports user taps; otherwise the box is gone and the right
     * block gets a left padding instead.
     */
    public CalorieFoodItemWrapper(View row, Activity activity, boolean checkable) {
        this.row = row;
        name = (TextView) row.findViewById(R.id.cell_recent_lunch_type);
        details = (TextView) row.findViewById(R.id.cell_recent_lunch_details);
        calories = (TextView) row.findViewById(R.id.cell_recent_calories);
        checkBox = (CheckBox) row.findViewById(R.id.add_food_multiselect);
        if (checkable) {
            checkBox.setVisibility(View.VISIBLE);
            // Only a tap by the user reports a change; setChecked while binding does not.
            checkBox.setOnClickListener(v -> {
                // Taps before the first populateFrom have no food to report and are dropped.
                if (listener != null && foodItem != null) {
                    listener.onItemCheckChanged(checkBox, checkBox.isChecked(), foodItem);
                }
            });
        } else {
            checkBox.setVisibility(View.GONE);
            RelativeLayout rightLayout = (RelativeLayout) row.findViewById(R.id.layout_right);
            rightLayout.setPadding(activity.getResources().getDimensionPixelOffset(R.dimen.calories_padding), 0, 0, 0);
        }
    }

    public void setIItemCheckChangedListener(IItemCheckChangedListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    /**
     * Shows the food: its name, "brand, unit" as detail line and its total calories for the chosen
     * serving and number of servings.
     */
    public void populateFrom(FoodSearchData item) {
        foodItem = item;
        name.setText(item.getName());

        StringBuilder detail = new StringBuilder();
        // Brand "Oats" with unit "cup" gives "Oats, cup"; with no brand the line is just "cup".
        if (item.getBrand() != null) {
            detail.append(item.getBrand()).append(", ");
        }
        // Unit order: the chosen serving's unit when non-empty, else the first listed serving's
        // unit, else the calories unit.
        if (item.getServingSize() != null && item.getServingSize().getUnit() != null
                && item.getServingSize().getUnit().length() > 0) {
            detail.append(item.getServingSize().getUnit());
        } else if (item.getServingSizes() != null && item.getServingSizes().size() > 0) {
            detail.append(item.getServingSizes().get(0).getUnit());
        } else {
            detail.append(CaloriesManager.CALORIES_UNIT);
        }
        details.setText(detail);

        Double total = item.calculateTotalCalories();
        NumberFormat numberFormat = NumberFormatUtils.newInstance();
        // Calories show as a whole number only; the fraction is rounded away.
        numberFormat.setMaximumFractionDigits(0);
        // A food whose total cannot be computed shows an empty but still visible calories field.
        calories.setText(total != null ? numberFormat.format(total) : "");
        calories.setVisibility(View.VISIBLE);
    }
}
