/*
 * Sets a 2000 kcal budget, builds today's food check-in with one breakfast entry, and inserts it
 * through the sync service. It then clicks the Calories entry and checks that, with a budget
 * present, the entry starts NutritionActivity instead of the wizard. The diary built from that
 * intent is polled until the food name and consumed total show. After that it checks the budget,
 * the remaining figure, the ring captions and the ring's meal label.
 */
package com.tellalio.android.argus.calories;

import static com.tellalio.android.TestSupport.food;
import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.calories.activity.NutritionActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.main_menu.elements.CaloriesMenuElement;

import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * With a calorie budget set, the menu's Calories entry opens the diary, which shows the day's
 * logged food under its meal and the budget ring (budget, consumed, remaining).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NutritionDiaryTest {

    private StubServer server;
    private CheckInsSyncService sync;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signUp("diary@example.com", "secret1");
        sync = TestSupport.syncService();
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    @Test
    public void theDiaryShowsTheDaysMealsAndBudget() throws Exception {
        // The budget is set before the menu entry is clicked, since its presence decides whether
        // the entry opens the diary.
        CaloriesManager.setBudgetCalorie(2000);
        CheckIn today = CaloriesManager.createCheckinForFood(new Date());
        CaloriesManager.updateCheckin(today, Collections.singletonMap(CaloriesManager.MEAL_TYPE_BREAKFAST,
                Collections.singletonList(food("Porridge", 0.7, 0.0001, "200", 1))));
        // The check-in is handed to the sync service as an INSERT with the check-in extra, the
        // same way CheckInDetailsTest stores its check-ins.
        sync.onStartCommand(new Intent().putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", today), 0, 1);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new CaloriesMenuElement().executeOnClick(home, new View(home));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NutritionActivity.class.getName(), next.getComponent().getClassName());

        NutritionActivity diary = Robolectric.buildActivity(NutritionActivity.class, next).setup().get();
        View root = diary.getWindow().getDecorView();
        waitFor(() -> shows(root, "Porridge"));
        // Consumed is polled because the diary fills its totals after the screen is built; budget
        // and remaining are read only once it shows 140.
        waitFor(() -> "140".equals(String.valueOf(((android.widget.TextView) diary.findViewById(R.id.txtConsumed)).getText())));
        assertEquals("2000", String.valueOf(((android.widget.TextView) diary.findViewById(R.id.txtBudget)).getText()));
        assertEquals("1860", String.valueOf(((android.widget.TextView) diary.findViewById(R.id.txtRemaining)).getText()));
        assertTrue(shows(root, "Budget") && shows(root, "Consumed") && shows(root, "Exercise"));
        // the ring's label for the meal, each on one line
        android.widget.TextView ringLabel = diary.findViewById(R.id.label_bottom);
        // Visibility, text and a single line are polled together, so a label that is shown but
        // still wraps keeps the test waiting.
        waitFor(() -> ringLabel.isShown() && "Breakfast".contentEquals(ringLabel.getText()) && ringLabel.getLineCount() == 1);
    }
}
