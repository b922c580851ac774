package com.tellalio.android.argus.mealplans;

import static com.tellalio.android.argus.mealplans.CTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.mealplans.service.MealPlansServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * C7: the meal-plan test is read from the served test file; answering every question scores the
 * plans, stores the suggested plan and closes the screen; the plans list then shows the plans.
 */
@RunWith(RobolectricTestRunner.class)
public class MealPlansJobTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = CTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void answeringTheTestSuggestsAPlan() throws Exception {
        MealPlanTestActivity activity = Robolectric.buildActivity(MealPlanTestActivity.class).setup().get();
        RadioGroup answers = activity.findViewById(R.id.meal_plan_test_answers);
        TextView question = activity.findViewById(R.id.meal_plan_test_question);
        while (!activity.isFinishing()) {
            waitFor(() -> answers.getChildCount() > 0 || activity.isFinishing());
            CharSequence asked = question.getText();
            ((RadioButton) answers.getChildAt(0)).setChecked(true);
            waitFor(() -> activity.isFinishing() || !asked.equals(question.getText()));
        }
        assertEquals("balanced", MealPlansServiceImpl.getInstance(RuntimeEnvironment.getApplication()).getSuggestedMealPlanId());

        MealPlansActivity plans = Robolectric.buildActivity(MealPlansActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = plans.findViewById(R.id.meal_plans_pager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
    }
}
