package com.tellalio.android.argus.calories;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.meal;
import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.calories.activity.EditEntryActivity;
import com.tellalio.android.argus.calories.activity.MatchBarCodeActivity;
import com.tellalio.android.argus.calories.activity.NutritionActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.google.zxing.integration.android.IntentIntegrator;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * "add" on the diary's lunch opens Add food; a premium user's quick entry (name, calories,
 * carbs) and a food found by the search (through the entry editor) join the selection, and "log"
 * stores them in the day's consumed-calories check-in under lunch. A scanned code the server
 * doesn't know opens the barcode match screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFoodTest {

    private StubServer server;
    private CheckInsSyncService sync;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Session session = TestSupport.signUp("addfood@example.com", "secret1");
        // quick add is for premium users
        TestSupport.premium(server, "addfood@example.com", session);
        sync = TestSupport.syncService();
        CaloriesManager.setBudgetCalorie(2000);
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    @Test
    public void aQuickEntryIsLoggedToLunch() throws Exception {
        NutritionActivity diary = Robolectric.buildActivity(NutritionActivity.class).setup().get();
        // "LUNCH" appears once the diary's meals have loaded.
        waitFor(() -> shows(diary.getWindow().getDecorView(), "LUNCH"));
        ExpandableListView meals = diary.findViewById(R.id.dairy_list_view);
        // the header, then breakfast, lunch, ...
        meals.getChildAt(2).findViewById(R.id.add_diary).performClick();

        // follow builds the activity the diary started.
        AddFoodActivity addFood = follow(diary, AddFoodActivity.class);
        waitFor(() -> addFood.findViewById(R.id.quick_add_button) != null);
        ((EditText) addFood.findViewById(R.id.cell_name)).setText("Sandwich");
        ((EditText) addFood.findViewById(R.id.cell_calories)).setText("350");
        ((EditText) addFood.findViewById(R.id.cell_carbohydrates)).setText("40");
        addFood.findViewById(R.id.quick_add_button).performClick();
        // loggedCount counts the entries selected so far, not what is stored.
        assertEquals("1", String.valueOf(((TextView) addFood.findViewById(R.id.loggedCount)).getText()));

        // a searched food, opened in the entry editor (one 182 g apple) and added
        addFood.mSearchView.setQuery("apple", true);
        ExpandableListView results = addFood.findViewById(R.id.listview);
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.getExpandableListAdapter().getChildrenCount(0) == 1);
        // Flat position 1 is the first child, since the group header is at 0.
        results.performItemClick(null, 1, 0);
        EditEntryActivity entry = follow(addFood, EditEntryActivity.class);
        assertTrue(shows(entry.findViewById(R.id.edit_entry_calories), "95"));
        entry.findViewById(R.id.edit_entry_save).performClick();
        // Both activities were built apart, so the editor's result is handed to Add food by hand.
        shadowOf(addFood).receiveResult(new Intent(addFood, EditEntryActivity.class), Activity.RESULT_OK, shadowOf(entry).getResultIntent());
        assertEquals("2", String.valueOf(((TextView) addFood.findViewById(R.id.loggedCount)).getText()));

        addFood.findViewById(R.id.activity_log).performClick();
        // The delivery runs on each poll, until the lunch meal holds both entries.
        waitFor(() -> TestSupport.deliverStartedIntents(sync) >= 0 && meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).size() == 2);
        // Entries are stored in the order they were selected: the quick entry first, then the
        // apple.
        assertEquals("Sandwich", meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).get(0).getName());
        assertEquals(350.0, meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).get(0).calculateTotalCalories(), 0.0);
        assertEquals("Apple", meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).get(1).getName());
        assertEquals(95.0, meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).get(1).calculateTotalCalories(), 0.0);
    }

    @Test
    public void anUnknownBarcodeOpensTheMatchScreen() throws Exception {
        AddFoodActivity addFood = Robolectric.buildActivity(AddFoodActivity.class).setup().get();
        // the scan as the barcode tab starts it, and what the scanner hands back for a code the server doesn't know
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        addFood.startActivityForResult(scan, IntentIntegrator.REQUEST_CODE);
        // Drops the scanner's own started intent, so the next one is the match screen.
        shadowOf(addFood).getNextStartedActivity();
        shadowOf(addFood).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "0000000000000").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // The server lookup is asynchronous, so the test waits for the next screen to start.
        waitFor(() -> shadowOf(addFood).peekNextStartedActivity() != null);
        Intent match = shadowOf(addFood).getNextStartedActivity();
        assertEquals(MatchBarCodeActivity.class.getName(), match.getComponent().getClassName());
        // The scanned code is passed on unchanged under the "barcode" extra.
        assertEquals("0000000000000", match.getStringExtra("barcode"));
    }
}
