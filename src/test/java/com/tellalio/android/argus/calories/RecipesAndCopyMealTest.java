/*
 * Saves a logged breakfast as a recipe and copies it to dinner, using a stub server, a premium
 * user and a check-ins sync service created before each test. The breakfast is put into the sync
 * service directly as a food check-in, then the diary screen is driven through each meal's popup
 * menu. The recipe editor's result intent is parsed with Jackson to check the saved recipe. The
 * copy screen's effects are read back from the sync service, and its service bindings are counted
 * before and after it is destroyed.
 */
package com.tellalio.android.argus.calories;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.meal;
import static com.tellalio.android.TestSupport.food;
import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.calories.activity.AddRecipeItemsActivity;
import com.tellalio.android.argus.calories.activity.CopyMealActivity;
import com.tellalio.android.argus.calories.activity.NutritionActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * A logged breakfast is saved as a recipe on the server through its meal menu (the recipe
 * editor with the meal's foods as ingredients) and copied to dinner the same day.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipesAndCopyMealTest {

    /**
     * Shut down after the sync service in tearDown.
     */
    private StubServer server;
    private CheckInsSyncService sync;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Session session = TestSupport.signUp("recipes@example.com", "secret1");
        // a free user may save up to five recipes; a premium one has no limit
        TestSupport.premium(server, "recipes@example.com", session);
        // The diary and the copy screen read and write meals through this service.
        sync = TestSupport.syncService();
        CaloriesManager.setBudgetCalorie(2000);
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    @Test
    public void aMealIsSavedAsRecipeAndCopiedToDinner() throws Exception {
        // A food check-in for the current day, so the diary opened below shows it.
        CheckIn today = CaloriesManager.createCheckinForFood(new Date());
        CaloriesManager.updateCheckin(today, Collections.singletonMap(CaloriesManager.MEAL_TYPE_BREAKFAST,
                Collections.singletonList(food("Porridge", 0.7, 0.0001, "200", 1))));
        // Sent as an INSERT start command, the same way screens hand check-ins to the service.
        sync.onStartCommand(new Intent().putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", today), 0, 1);

        NutritionActivity diary = Robolectric.buildActivity(NutritionActivity.class).setup().get();
        // The diary loads in the background; its rows can be taken by position only once Porridge
        // shows.
        waitFor(() -> shows(diary.getWindow().getDecorView(), "Porridge"));
        ExpandableListView meals = diary.findViewById(R.id.dairy_list_view);

        // breakfast's menu: save meal
        meals.getChildAt(1).findViewById(R.id.import_cell).performClick();
        // The meal menu is a popup window, found through the application's shadow, not the
        // activity.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.findViewById(R.id.saveMeal).performClick();
        AddRecipeItemsActivity recipe = follow(diary, AddRecipeItemsActivity.class);
        waitFor(() -> recipe.findViewById(R.id.cell_recipe_name) != null);
        ((EditText) recipe.findViewById(R.id.cell_recipe_name)).setText("Morning bowl");
        ((EditText) recipe.findViewById(R.id.cell_serving_count)).setText("2");
        recipe.findViewById(R.id.btn_calories_add).performClick();
        // Saving finishes the editor only after the server has answered.
        waitFor(recipe::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(recipe).getResultCode());
        // The result carries the saved recipe as JSON under the data extra.
        FoodSearchData saved = new ObjectMapper().readValue(shadowOf(recipe).getResultIntent().getStringExtra("data"), FoodSearchData.class);
        assertEquals("Morning bowl", saved.getName());
        assertNotNull("the server gave the recipe an id", saved.getId());

        // breakfast's menu: copy meal, to dinner
        meals.getChildAt(1).findViewById(R.id.import_cell).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.copyMeal).performClick();
        Intent toCopy = shadowOf(diary).getNextStartedActivity();
        assertEquals(CopyMealActivity.class.getName(), toCopy.getComponent().getClassName());
        ActivityController<CopyMealActivity> copyScreen = Robolectric.buildActivity(CopyMealActivity.class, toCopy).setup();
        CopyMealActivity copy = copyScreen.get();
        // The binding count before the copy screen acts, compared after it is destroyed.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        copy.findViewById(R.id.radio_button_dinner).performClick();
        copy.findViewById(R.id.activity_save).performClick();
        waitFor(() -> TestSupport.deliverStartedIntents(sync) >= 0 && meal(sync, CaloriesManager.MEAL_TYPE_DINNER).size() == 1);
        assertEquals("Porridge", meal(sync, CaloriesManager.MEAL_TYPE_DINNER).get(0).getName());
        // Breakfast still holds its single food, so the copy leaves the original meal in place.
        assertEquals(1, meal(sync, CaloriesManager.MEAL_TYPE_BREAKFAST).size());

        // the copy screen closes after the copy; once destroyed it no longer holds the sync service Save bound
        waitFor(copy::isFinishing);
        // Destroying the screen should release the binding Save made, bringing the count back to
        // its earlier value.
        copyScreen.pause().stop().destroy();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
