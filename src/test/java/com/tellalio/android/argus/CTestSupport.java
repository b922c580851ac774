package com.tellalio.android.argus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.ServingSizeData;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/**
 * Part C's own test steps (server, account and waiting come from FTestSupport/BTestSupport): what a
 * screen shows, and a food in the app's units (nutrients per gram, grams stored in kg).
 */
public final class CTestSupport {

    private CTestSupport() {
    }

    /** Makes the user premium on the server and lets the app learn it, as it does at start. */
    public static void premium(StubServer server, String email, Session session) throws Exception {
        server.setPremium(email, true);
        AtomicBoolean known = new AtomicBoolean();
        new PremiumStatusHandler().checkUserStatus(session, (status, error) -> known.set(true));
        FTestSupport.waitFor(known::get);
    }

    /** Starts, as Android would, the screen the given one started last, which must be of the class. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next == null ? null : next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Whether a shown text view under root contains the text. */
    public static boolean shows(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).contains(text)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static FoodSearchData food(String name, double kcalPerGram, double carbsKgPerGram, String grams, double servings) {
        FoodSearchData food = new FoodSearchData();
        food.setId("food-" + name.toLowerCase());
        food.setName(name);
        food.setType(CaloriesManager.LOG_TYPE_FOOD);
        HashMap<String, Double> nutrition = new HashMap<>();
        nutrition.put(CaloriesManager.CALORIES, kcalPerGram);
        nutrition.put(CaloriesManager.TOTAL_CARBS, carbsKgPerGram);
        food.setNutrition(nutrition);
        if (grams != null) {
            ServingSizeData serving = new ServingSizeData();
            serving.setUnit("g");
            serving.setServingWeight(grams);
            food.setServingSize(serving);
        }
        food.setNumberOfServings(servings);
        return food;
    }

    /** The foods of a meal in the stored consumed-calories check-in (none if there is none). */
    public static List<FoodSearchData> meal(CheckInsSyncService sync, String meal) {
        CheckInsCursor cursor = sync.queryCheckInsByType("consumedcalories", null);
        try {
            if (cursor.getCount() == 0) {
                return Collections.emptyList();
            }
            CheckIn day = new CheckIn(cursor.getObjectAtPosition(0).getPrimaryValues(), cursor.getObjectAtPosition(0).getSecondaryValues());
            return CaloriesManager.logsGroupByMealType(day).get(meal).getData();
        } finally {
            cursor.close();
        }
    }
}
