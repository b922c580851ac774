/*
 * Turns per-meal calorie totals into the state of the segmented circle and the consumed count.
 * present reads each meal type in CaloriesManager.MEAL_ORDER into an integer, sums them, scales
 * against the larger of total and budget, builds cumulative segments and writes the total as plain
 * digits. It keeps no state, so a fresh instance per call behaves the same as a reused one.
 */
package com.tellalio.android.argus.calories.fragment;

import android.widget.TextView;

import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.view.CircleProgressSegmentedWithLegend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsumedCaloriesMealChartPresenter {

    /**
     * Configure circle graph to reflect caloric intake
     * @param circleProgress circle view to configure
     * @param consumedCalories text view to output consumed value
     * @param budget expected amount of calories to be consumed
     * @param mealData intake and consumption by meal type
     */
    public void present(CircleProgressSegmentedWithLegend circleProgress, TextView consumedCalories, int budget, Map<String, CaloriesCheckInDataModel> mealData) {
        Map<String, Integer> mealToCalories = getMealTypeToCalories(mealData);
        int totalConsumedCalories = 0;
        for (int calories : mealToCalories.values()) {
            totalConsumedCalories += calories;
        }
        // Scaling by the larger value keeps the ring within one turn: budget 2000 and 1000
        // consumed give 50; 2500 consumed scales by 2500 and gives 100.
        double scalingBudget = Math.max(totalConsumedCalories, budget);
        // With both total and budget zero the division is 0 / 0.0, which is NaN, and Math.round
        // turns NaN into 0, so progress becomes 0.
        int progress = Math.min(100, (int) Math.round(totalConsumedCalories * 100 / scalingBudget));
        CircleProgressSegment[] segments = toSegments((int) scalingBudget, mealToCalories);
        circleProgress.animateTo(progress, 0);
        circleProgress.setSegments(segments);
        // Written as plain digits because the fragment parses this text back with
        // Integer.parseInt.
        consumedCalories.setText(String.format("%d", totalConsumedCalories));
    }

    /**
     * Segment progress is cumulative: with budget 2000, breakfast 500 and lunch 700, the segments
     * end at 25 and 60. Absent or zero meals are skipped, and an empty array is returned when
     * nothing was eaten.
     */
    private CircleProgressSegment[] toSegments(int budget, Map<String, Integer> consumedCalories) {
        List<CircleProgressSegment> segments = new ArrayList<>(); //avoid check for null later by using empty array here
        int consumed = 0;
        for (String mealType : CaloriesManager.MEAL_ORDER) {
            Integer calories = consumedCalories.get(mealType);
            if (calories != null && calories != 0) {
                consumed += calories;
                int progress = (int) Math.round(((double) (consumed * 100) / budget));
                CircleProgressSegment segment = new CircleProgressSegment(calories, progress, mealType);
                segments.add(segment);
            }
        }
        CircleProgressSegment[] array = new CircleProgressSegment[segments.size()];
        segments.toArray(array);
        return array;
    }

    /**
     * Null data yields an empty map, so nothing is drawn and the total is 0; otherwise every meal
     * type must be present, and its total must print as an integer, since text like "500.0" makes
     * Integer.parseInt throw.
     */
    private Map<String, Integer> getMealTypeToCalories(Map<String, CaloriesCheckInDataModel> data) {
        Map<String, Integer> mealTypeToCalories = new HashMap<>();
        for (String mealType : CaloriesManager.MEAL_ORDER) {
            if (data != null) {
                CaloriesCheckInDataModel mealModel = data.get(mealType);
                String calorieString = mealModel.getTotalCal().toString();
                int calories = Integer.parseInt(calorieString);
                mealTypeToCalories.put(mealType, calories);
            }
        }
        return mealTypeToCalories;
    }
}
