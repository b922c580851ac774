/*
 * Sets up a signed-in metric male profile of 80 kg, 1.80 m and 30 years. The profile is saved both
 * on the server and as the app's logged-in profile. The test then clicks the Calories entry and
 * walks the goal wizard by following the activity each screen started. Goal weight and weekly rate
 * are entered by calling the screens' option-change callbacks directly, not through their pickers.
 * Each Next button is clicked only once it has a listener. At the end, the budget CaloriesManager
 * holds is compared with a figure worked out by hand.
 */
package com.tellalio.android.argus.calories;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.calories.activity.GetStartedActivity;
import com.tellalio.android.argus.calories.activity.GoalBodyDetailSetupActivity;
import com.tellalio.android.argus.calories.activity.GoalLevelSetupActivity;
import com.tellalio.android.argus.calories.activity.GoalTimeSetupActivity;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.main_menu.elements.CaloriesMenuElement;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Without a budget the Calories entry opens the goal wizard; goal weight, weekly rate, activity
 * level and body details give the daily budget, Mifflin-St Jeor (10 kg + 6.25 cm - 5 age, -161.5
 * for women) times the activity factor less 3500 kcal per pound of weekly change over 7 days,
 * saved as the consumed-calories goal.
 */
@RunWith(RobolectricTestRunner.class)
public class CalorieGoalWizardTest {

    private StubServer server;
    private Session session;
    private UserProfile profile;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        session = TestSupport.signUp("wizard@example.com", "secret1");
        profile = API.getInstance().callRequest(new UserProfileRequest(session));
        profile.setWeight(80.0);
        // Height is in metres, so the formula's centimetre term uses 180.
        profile.setHeight(1.80);
        profile.setGender(Gender.MALE);
        profile.setUnits(UnitsType.METRIC);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        // Ten days past the 30th birthday keeps the age at 30 on any run date, away from the
        // birthday boundary.
        birthday.add(Calendar.DAY_OF_YEAR, -10);
        profile.setBirthday(birthday.getTime());
        // Saved before the wizard starts, so every screen reads this profile's weight, height,
        // gender, age and units.
        saveProfile();
    }

    /** What the profile settings screen does: the server keeps the profile, the app the signed-in one. */
    private void saveProfile() throws Exception {
        API.getInstance().callRequest(new UpdateUserProfileRequest(session, profile));
        UserProfileManager.setLoggedUserProfile(profile);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theWizardSavesTheDailyBudget() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // With no budget saved yet for this fresh user, the entry leads into the wizard, which is
        // why the goal weight screen is followed next.
        new CaloriesMenuElement().executeOnClick(home, new View(home));

        GoalWeightSetupActivity weight = follow(home, GoalWeightSetupActivity.class);
        // each row shows its own title and value
        waitFor(() -> shows(weight.getWindow().getDecorView(), "Current weight"));
        assertTrue(shows(weight.getWindow().getDecorView(), "Goal weight") && shows(weight.getWindow().getDecorView(), "80.0 kg"));
        // the user picks a goal weight of 78 kg
        weight.onOptionValueChanged(null, GoalWeightSetupActivity.OPTION_ID_CHANGE_CALORIES_WEIGHT, 80.0, 78.0);
        clickWhenReady(weight, R.id.setup_next);

        GoalTimeSetupActivity time = follow(weight, GoalTimeSetupActivity.class);
        // The option row is polled for before the rate is changed and its text read.
        waitFor(() -> time.findViewById(R.id.action_option) != null);
        // two steps of 0.25 kg: lose 0.5 kg a week
        time.onOptionValueChanged(null, GoalTimeSetupActivity.OPTION_ID_CALORIES_WEIGHT, 1, 2);
        assertTrue(shows(time.findViewById(R.id.action_option), "Lose 0.5 kg per week"));
        clickWhenReady(time, R.id.setup_next);

        GoalLevelSetupActivity level = follow(time, GoalLevelSetupActivity.class);
        // The active level is the one whose 1.55 factor appears in the expected budget.
        level.findViewById(R.id.radio_button_active).performClick();
        clickWhenReady(level, R.id.nextbtn);

        GoalBodyDetailSetupActivity body = follow(level, GoalBodyDetailSetupActivity.class);
        // Calculate is the step that stores the budget read below.
        clickWhenReady(body, R.id.calculate);
        // (800 + 1125 - 150) * 1.55 = 2751.25, less round(3500 * 1.1023 lb / 7) = 551
        assertEquals(2200, CaloriesManager.getBudgetCalorie().intValue());
        // Following to GetStartedActivity checks that the calculation step leads on to the
        // get-started screen.
        follow(body, GetStartedActivity.class);
    }

    /**
     * A click before the screen attaches its listener would do nothing, so the test waits for a
     * listener first and then clicks.
     */
    private static void clickWhenReady(Activity screen, int button) throws Exception {
        View view = screen.findViewById(button);
        waitFor(view::hasOnClickListeners);
        view.performClick();
    }
}
