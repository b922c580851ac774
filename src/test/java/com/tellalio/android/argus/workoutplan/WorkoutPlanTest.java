package com.tellalio.android.argus.workoutplan;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.elements.WorkoutPlanMenuElement;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * C8: the menu's Workout plan entry builds the local workout database from the assets; a user
 * without a plan sees the served programs, opens the program choice and is sent to the purchase
 * screen to buy one (programs are premium).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutPlanTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signUp("workouts@example.com", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFreeUserSeesTheProgramsAndIsOfferedToBuyOne() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new WorkoutPlanMenuElement().executeOnClick(home, new View(home));
        WorkoutPlanActivity plans = follow(home, WorkoutPlanActivity.class);
        waitFor(() -> plans.findViewById(R.id.viewpager) != null
                && ((ViewPager) plans.findViewById(R.id.viewpager)).getAdapter() != null
                && ((ViewPager) plans.findViewById(R.id.viewpager)).getAdapter().getCount() == 1);
        waitFor(() -> plans.findViewById(R.id.mainImg) != null && plans.findViewById(R.id.mainImg).hasOnClickListeners());
        plans.findViewById(R.id.mainImg).performClick();

        PlanRecommendationActivity choice = follow(plans, PlanRecommendationActivity.class);
        waitFor(() -> choice.findViewById(R.id.viewpager) != null
                && ((ViewPager) choice.findViewById(R.id.viewpager)).getAdapter() != null
                && ((ViewPager) choice.findViewById(R.id.viewpager)).getAdapter().getCount() == 1);
        choice.findViewById(R.id.getAllImg).performClick();
        Intent buy = shadowOf(choice).getNextStartedActivityForResult().intent;
        assertEquals(PremiumPurchaseActivity.class.getName(), buy.getComponent().getClassName());
        assertTrue(buy.getBooleanExtra("workoutplan_selected", false));
    }
}
