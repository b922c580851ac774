/*
 * Exercises the Add food flows against a stub server with a premium user, a running check-ins sync
 * service and a 2000 calorie budget set before each test. Screens are driven from their views, and
 * results between activities are passed on by hand through Robolectric shadows. Logged foods are
 * read back from the sync service by meal type. The barcode test follows an unmatched scan into
 * the create-food screen and reads the saved food back from the server, and the last test scrolls
 * a long search result list to check one row's calorie text.
 */
package com.tellalio.android.argus.calories;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.food;
import static com.tellalio.android.TestSupport.idle;
import static com.tellalio.android.TestSupport.meal;
import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.CaloriesFoodDetailRequest;
import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.calories.activity.AddRecipeItemsActivity;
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
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * "add" on the diary's lunch opens Add food; a premium user's quick entry (name, calories,
 * carbs) and a food found by the search (through the entry editor) join the selection, and "log"
 * stores them in the day's consumed-calories check-in under lunch. A scanned code the server
 * doesn't know opens the barcode match screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFoodTest {

    /**
     * Stopped in tearDown after the sync service, so the service is shut down while the server is
     * still up.
     */
    private StubServer server;
    private CheckInsSyncService sync;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // A fresh account per test; its session is needed to mark the user premium on the server.
        Session session = TestSupport.signUp("addfood@example.com", "secret1");
        // quick add is for premium users
        TestSupport.premium(server, "addfood@example.com", session);
        // The sync service is where logged check-ins end up and where the assertions read them.
        sync = TestSupport.syncService();
        // A budget is set so the diary has a calorie target to show.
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
        // Waiting for LUNCH ensures the meal rows exist before a child view is taken by position.
        waitFor(() -> shows(diary.getWindow().getDecorView(), "LUNCH"));
        ExpandableListView meals = diary.findViewById(R.id.dairy_list_view);
        // the header, then breakfast, lunch, ...
        meals.getChildAt(2).findViewById(R.id.add_diary).performClick();

        AddFoodActivity addFood = follow(diary, AddFoodActivity.class);
        // The quick-add fields are present only once this button exists, so the wait guards the
        // setText calls below.
        waitFor(() -> addFood.findViewById(R.id.quick_add_button) != null);
        ((EditText) addFood.findViewById(R.id.cell_name)).setText("Sandwich");
        ((EditText) addFood.findViewById(R.id.cell_calories)).setText("350");
        ((EditText) addFood.findViewById(R.id.cell_carbohydrates)).setText("40");
        addFood.findViewById(R.id.quick_add_button).performClick();
        // The logged counter counts the selection made so far, one after the quick entry.
        assertEquals("1", String.valueOf(((TextView) addFood.findViewById(R.id.loggedCount)).getText()));

        // a searched food, opened in the entry editor (one 182 g apple) and added
        addFood.mSearchView.setQuery("apple", true);
        ExpandableListView results = addFood.findViewById(R.id.listview);
        // The list must be visible and its first group must hold exactly one food before a row is
        // clicked.
        waitFor(() -> results.getVisibility() == View.VISIBLE && results.getExpandableListAdapter().getChildrenCount(0) == 1);
        // Flat position 1 is the first child of group 0, position 0 being the group header, so
        // this clicks the single apple.
        results.performItemClick(null, 1, 0);
        EditEntryActivity entry = follow(addFood, EditEntryActivity.class);
        // The editor opens with the calories of the apple's default serving.
        assertTrue(shows(entry.findViewById(R.id.edit_entry_calories), "95"));
        entry.findViewById(R.id.edit_entry_save).performClick();
        // Robolectric does not pass results between activities, so the editor's result intent is
        // handed to Add food here.
        shadowOf(addFood).receiveResult(new Intent(addFood, EditEntryActivity.class), Activity.RESULT_OK, shadowOf(entry).getResultIntent());
        assertEquals("2", String.valueOf(((TextView) addFood.findViewById(R.id.loggedCount)).getText()));

        addFood.findViewById(R.id.activity_log).performClick();
        // Intents delivered on each poll reach the sync service before the lunch entries are
        // counted.
        waitFor(() -> TestSupport.deliverStartedIntents(sync) >= 0 && meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).size() == 2);
        // Entries keep the order they were added: the quick entry first, then the searched apple.
        assertEquals("Sandwich", meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).get(0).getName());
        assertEquals(350.0, meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).get(0).calculateTotalCalories(), 0.0);
        assertEquals("Apple", meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).get(1).getName());
        assertEquals(95.0, meal(sync, CaloriesManager.MEAL_TYPE_LUNCH).get(1).calculateTotalCalories(), 0.0);
    }

    @Test
    public void anUnknownBarcodeOpensTheMatchScreen() throws Exception {
        // Built on its own, without the diary, since only the scan result path is under test.
        AddFoodActivity addFood = Robolectric.buildActivity(AddFoodActivity.class).setup().get();
        // the scan as the barcode tab starts it, and what the scanner hands back for a code the server doesn't know
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        addFood.startActivityForResult(scan, IntentIntegrator.REQUEST_CODE);
        // Taking the scanner intent off the queue means the next started activity seen is the one
        // the scan result opens.
        shadowOf(addFood).getNextStartedActivity();
        shadowOf(addFood).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "0000000000000").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        // The server lookup runs in the background, so the match screen is started only after it
        // answers.
        waitFor(() -> shadowOf(addFood).peekNextStartedActivity() != null);
        Intent match = shadowOf(addFood).getNextStartedActivity();
        assertEquals(MatchBarCodeActivity.class.getName(), match.getComponent().getClassName());
        // The scanned code must be passed on under the barcode extra.
        assertEquals("0000000000000", match.getStringExtra("barcode"));

        // no match: the user creates the food (name, serving size, 4 servings per container, calories); the server keeps the 4 servings
        MatchBarCodeActivity matchScreen = Robolectric.buildActivity(MatchBarCodeActivity.class, match).setup().get();
        matchScreen.findViewById(R.id.noMatchBtn).performClick();
        AddRecipeItemsActivity create = follow(matchScreen, AddRecipeItemsActivity.class);
        ViewPager tabs = create.findViewById(R.id.view_pager);
        // The create screen opens on its second tab; the food item fields are on the first.
        waitFor(() -> tabs.getCurrentItem() == 1);
        tabs.setCurrentItem(0);
        // The adapter's item 0 is the food item page, whose view holds the fields filled next.
        View foodItem = ((FragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView();
        ((EditText) foodItem.findViewById(R.id.cell_item_name)).setText("Trail mix");
        ((EditText) foodItem.findViewById(R.id.cell_serving_size)).setText("1 bag");
        ((EditText) foodItem.findViewById(R.id.cell_serving_count)).setText("4");
        // The first click moves on to the nutrition step, and idle() lets the calories field
        // appear before it is found by tag.
        create.findViewById(R.id.btn_calories_add).performClick();
        idle();
        ((EditText) create.getWindow().getDecorView().findViewWithTag("calories")).setText("150");
        // The second click saves the food; the screen then starts another activity carrying the
        // new food's id.
        create.findViewById(R.id.btn_calories_add).performClick();
        waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        String id = shadowOf(create).getNextStartedActivity().getStringExtra("id");
        // Reading the food back from the server shows what was stored, not what the screen kept.
        FoodSearchData saved = API.getInstance().callRequest(new CaloriesFoodDetailRequest("v2/food/" + id));
        assertEquals("Trail mix", saved.getName());
        // The 4 servings per container typed above come back as the total servings.
        assertEquals(Double.valueOf(4), saved.getTotalServings());
    }

    @Test
    public void aScrolledMatchRowShowsNoStaleCalorieTotal() throws Exception {
        // Twenty posted bars fill more than one screen, so the list has to scroll to reach the
        // last one.
        for (int i = 1; i <= 20; i++) {
            API.getInstance().callRequest(new CaloriesFoodDetailRequest("v2/food/", "POST", food("Granola bar " + i, 4.0, 0.0006, "40", 1)));
        }
        // The protein bar is posted with null where the granola bars carry "40", giving it no
        // serving size.
        API.getInstance().callRequest(new CaloriesFoodDetailRequest("v2/food/", "POST", food("Protein bar", 3.5, 0.0003, null, 1)));
        MatchBarCodeActivity match = Robolectric.buildActivity(MatchBarCodeActivity.class,
                new Intent().putExtra("barcode", "0000000000000")).setup().get();
        // The match screen opens with a dialog that has to be dismissed before searching.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        ((SearchView) ((Toolbar) match.findViewById(R.id.main_menu_toolbar)).getMenu().findItem(R.id.action_search).getActionView())
                .setQuery("bar", true);
        ExpandableListView found = match.findViewById(R.id.list_view);
        waitFor(() -> shows(found, "Granola bar 1"));

        // the user scrolls the found bars down to the one without a serving size: its row shows no calorie total
        View row = null;
        // At most 40 scroll steps; each one moves by the height of a visible row.
        for (int n = 0; row == null && n < 40; n++) {
            found.scrollListBy(found.getChildAt(1).getHeight());
            for (int i = 0; i < found.getChildCount(); i++) {
                // Every visible row is checked after each scroll, keeping the protein bar's row
                // once it appears.
                row = shows(found.getChildAt(i), "Protein bar") ? found.getChildAt(i) : row;
            }
        }
        // Scrolling makes the list reuse row views, so an empty calorie text shows the row keeps
        // no total left by an earlier bar.
        assertEquals("", String.valueOf(((TextView) row.findViewById(R.id.cell_recent_calories)).getText()));
    }
}
