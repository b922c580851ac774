/*
 * Drives the meal-plans flow end to end against a stub server started for each test and stopped
 * after it. Setup signs a user up and downloads the app settings, waiting for the download
 * callback before going on. The test waits for the plans pager to fill, opens the test screen from
 * the plans screen, and picks the first option of each question until the screen finishes. It then
 * reads the suggested plan id back from the meal-plans service instance for the application.
 */
package com.tellalio.android.argus.mealplans;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.mealplans.service.MealPlansServiceImpl;
import com.tellalio.android.argus.utils.AZB;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * With the app settings naming the meal-plan files, the meal plans screen lists the served
 * plans; its test asks the served questions one by one, scores the answers, stores the suggested
 * plan on the profile and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MealPlansJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signUp("mealplans@example.com", "secret1");
        AtomicBoolean loaded = new AtomicBoolean();
        // The callback only sets a flag, and waitFor is handed that flag so the test goes on after
        // the download has reported back.
        AZB.downloadAppSettings(() -> loaded.set(true));
        waitFor(loaded::get);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void thePlansListAndTheTestSuggestsAPlan() throws Exception {
        MealPlansActivity plans = Robolectric.buildActivity(MealPlansActivity.class).setup().get();
        ViewPager pager = plans.findViewById(R.id.meal_plans_pager);
        // The adapter may be null or empty until the plan list arrives, so both checks come before
        // the click.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);

        plans.findViewById(R.id.meal_plans_take_test).performClick();
        MealPlanTestActivity test = follow(plans, MealPlanTestActivity.class);
        RadioGroup answers = test.findViewById(R.id.meal_plan_test_answers);
        TextView question = test.findViewById(R.id.meal_plan_test_question);
        // The cap of ten answers ends the loop even if the screen never finishes; assertTrue below
        // then fails instead of the test running on.
        for (int asked = 0; asked < 10 && !test.isFinishing(); asked++) {
            waitFor(() -> answers.getChildCount() > 0 || test.isFinishing());
            // The question text is taken before answering so the wait below can tell when a new
            // question replaces it.
            CharSequence shown = question.getText();
            // "yes" to meat or fish, "little" time to cook: 3 points for balanced, 2 for vegetarian
            ((RadioButton) answers.getChildAt(0)).setChecked(true);
            waitFor(() -> test.isFinishing() || !shown.equals(question.getText()));
        }
        assertTrue(test.isFinishing());
        assertEquals("balanced", MealPlansServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getSuggestedMealPlanId());
    }
}
