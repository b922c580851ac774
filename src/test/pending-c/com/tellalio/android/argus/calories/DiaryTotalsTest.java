package com.tellalio.android.argus.calories;

import static org.junit.Assert.assertEquals;

import com.tellalio.android.argus.api.model.CaloriesCheckInDataModel;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Diary totals: foods logged into a day's consumed-calories check-in are summed per meal and for
 * the day, each scaled by its serving weight and number of servings (nutritionalInfo.json units).
 */
@RunWith(RobolectricTestRunner.class)
public class DiaryTotalsTest {

    @Before
    public void setUp() {
        ApplicationContextProvider.setApplicationContext(RuntimeEnvironment.getApplication());
    }

    private static FoodSearchData food(String name, String type, double caloriesPerGram, double carbsKgPerGram,
                                       String servingWeight, double servings) {
        FoodSearchData food = new FoodSearchData();
        food.setId(name);
        food.setName(name);
        food.setType(type);
        HashMap<String, Double> nutrition = new HashMap<>();
        nutrition.put(CaloriesManager.CALORIES, caloriesPerGram);
        nutrition.put(CaloriesManager.TOTAL_CARBS, carbsKgPerGram);
        food.setNutrition(nutrition);
        if (servingWeight != null) {
            ServingSizeData serving = new ServingSizeData();
            serving.setUnit("g");
            serving.setServingWeight(servingWeight);
            food.setServingSize(serving);
        }
        food.setNumberOfServings(servings);
        return food;
    }

    @Test
    public void loggedFoodsAreSummedPerMealAndForTheDay() {
        // 2 x 100 g of rice at 1.3 kcal/g with 0.28 g carbs per g: 260 kcal, 56 g carbs.
        FoodSearchData rice = food("rice", "food", 1.3, 0.00028, "100", 2);
        // A quick-add entry: 250 kcal for one serving, no weight.
        FoodSearchData quick = food("sandwich", CaloriesManager.LOG_TYPE_QUICK, 250, 0.03, null, 1);
        // 40 g of oats at 3.75 kcal/g: 150 kcal, 24 g carbs.
        FoodSearchData oats = food("oats", "food", 3.75, 0.0006, "40", 1);

        CheckIn checkIn = CaloriesManager.createCheckinForFood(new Date());
        Map<String, List<FoodSearchData>> logs = new HashMap<>();
        logs.put(CaloriesManager.MEAL_TYPE_LUNCH, Arrays.asList(rice, quick));
        CaloriesManager.updateCheckin(checkIn, logs);
        CaloriesManager.updateCheckin(checkIn,
                Collections.singletonMap(CaloriesManager.MEAL_TYPE_BREAKFAST, Collections.singletonList(oats)));

        assertEquals(660.0, ((Number) checkIn.getProperty("calories")).doubleValue(), 0.001);
        Map<String, Object> nutrition = checkIn.getPropertyAsMap("nutrition");
        assertEquals(56 + 30 + 24, ((Number) nutrition.get(CaloriesManager.TOTAL_CARBS)).doubleValue(), 0.001);

        Map<String, CaloriesCheckInDataModel> meals = CaloriesManager.logsGroupByMealType(checkIn);
        assertEquals(510, meals.get(CaloriesManager.MEAL_TYPE_LUNCH).getTotalCal().intValue());
        assertEquals(2, meals.get(CaloriesManager.MEAL_TYPE_LUNCH).getData().size());
        assertEquals(150, meals.get(CaloriesManager.MEAL_TYPE_BREAKFAST).getTotalCal().intValue());
        assertEquals(0, meals.get(CaloriesManager.MEAL_TYPE_DINNER).getData().size());
    }
}
