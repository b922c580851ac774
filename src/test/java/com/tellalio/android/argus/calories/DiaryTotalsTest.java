package com.tellalio.android.argus.calories;

import static com.tellalio.android.TestSupport.food;
import static org.junit.Assert.assertEquals;

import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.calories.common.CaloriesManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Diary totals: foods logged into a day's consumed-calories check-in are summed per meal and for
 * the day, each scaled by its serving weight and number of servings (nutritionalInfo.json units:
 * grams are stored as kilograms).
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryTotalsTest {

    @Test
    public void loggedFoodsAreSummedPerMealAndForTheDay() {
        // 2 x 100 g of rice at 1.3 kcal/g with 0.28 g carbs per g: 260 kcal, 56 g carbs.
        FoodSearchData rice = food("Rice", 1.3, 0.00028, "100", 2);
        // A quick-add entry: 250 kcal and 30 g carbs for one serving, no weight.
        FoodSearchData quick = food("Sandwich", 250, 0.03, null, 1);
        // The quick-add type makes this entry count its 250 kcal once per serving, with no weight.
        // The 660 and 510 totals below depend on that.
        quick.setType(CaloriesManager.LOG_TYPE_QUICK);
        // 40 g of oats at 3.75 kcal/g with 0.6 g carbs per g: 150 kcal, 24 g carbs.
        FoodSearchData oats = food("Oats", 3.75, 0.0006, "40", 1);

        CheckIn day = CaloriesManager.createCheckinForFood(new Date());
        CaloriesManager.updateCheckin(day, Collections.singletonMap(CaloriesManager.MEAL_TYPE_LUNCH, Arrays.asList(rice, quick)));
        // The test expects this second update to add breakfast to the same check-in and keep
        // lunch. The day total below counts both meals.
        CaloriesManager.updateCheckin(day, Collections.singletonMap(CaloriesManager.MEAL_TYPE_BREAKFAST, Collections.singletonList(oats)));

        // 660 = 260 for the rice + 250 for the sandwich + 150 for the oats.
        assertEquals(660.0, ((Number) day.getProperty("calories")).doubleValue(), 0.001);
        Map<String, Object> nutrition = day.getPropertyAsMap("nutrition");
        assertEquals(56 + 30 + 24, ((Number) nutrition.get(CaloriesManager.TOTAL_CARBS)).doubleValue(), 0.001);

        Map<String, CaloriesCheckInDataModel> meals = CaloriesManager.logsGroupByMealType(day);
        // Lunch is 260 + 250 = 510.
        assertEquals(510, meals.get(CaloriesManager.MEAL_TYPE_LUNCH).getTotalCal().intValue());
        assertEquals(2, meals.get(CaloriesManager.MEAL_TYPE_LUNCH).getData().size());
        assertEquals(150, meals.get(CaloriesManager.MEAL_TYPE_BREAKFAST).getTotalCal().intValue());
        // Dinner gets an entry with no foods even though nothing was logged for it. Without that
        // entry, this line would throw instead of reading zero.
        assertEquals(0, meals.get(CaloriesManager.MEAL_TYPE_DINNER).getData().size());
    }
}
