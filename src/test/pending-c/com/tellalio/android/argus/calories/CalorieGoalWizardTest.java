package com.tellalio.android.argus.calories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.calories.activity.GetStartedActivity;
import com.tellalio.android.argus.calories.activity.GoalBodyDetailSetupActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * C4, the last step of the calorie goal wizard: the daily budget is Mifflin-St Jeor
 * (10 kg + 6.25 cm - 5 age, -161.5 for women) times the activity factor, less 3500 kcal per pound
 * of weekly change spread over 7 days; it is saved as the consumed-calories goal and the result
 * screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class CalorieGoalWizardTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ApplicationContextProvider.setApplicationContext(context);
    }

    private UserProfile profile(Gender gender) {
        UserProfile profile = new UserProfile();
        profile.setWeight(80.0);
        profile.setHeight(1.80);
        profile.setGender(gender);
        profile.setUnits(UnitsType.METRIC);
        Calendar birthday = Calendar.getInstance();
        birthday.add(Calendar.YEAR, -30);
        birthday.add(Calendar.DAY_OF_YEAR, -10);
        profile.setBirthday(birthday.getTime());
        return profile;
    }

    private GoalBodyDetailSetupActivity runWizardStep(UserProfile profile, String level, float kgPerWeek) throws Exception {
        UserProfileManager.setLoggedUserProfile(profile);
        context.getSharedPreferences(CaloriesManager.SHARED_PREFERENCES_CALORIES_WEIGHT, 0).edit()
                .putString(CaloriesManager.CALORIES_GOAL_ACTIVE, level)
                .putFloat(CaloriesManager.CALORIES_PER_WEEK, kgPerWeek)
                .putFloat(CaloriesManager.CALORIES_GAIN_LOSE_WEIGHT, 75f)
                .commit();
        Intent intent = new Intent(context, GoalBodyDetailSetupActivity.class)
                .putExtra("SubSettingsActivity:UserProfile", profile);
        GoalBodyDetailSetupActivity activity = Robolectric.buildActivity(GoalBodyDetailSetupActivity.class, intent).setup().get();
        Button calculate = activity.findViewById(R.id.calculate);
        waitFor(calculate::hasOnClickListeners);
        calculate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void losingHalfAKiloAWeekTakesTheDeficitOffTheActiveBudget() throws Exception {
        GoalBodyDetailSetupActivity activity = runWizardStep(profile(Gender.MALE), "ACTIVE", -0.5f);
        // (800 + 1125 - 150) * 1.55 = 2751.25; 0.5 kg = 1.1023 lb -> round(3500 * 1.1023 / 7) = 551
        assertEquals(2200, CaloriesManager.getBudgetCalorie().intValue());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GetStartedActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void keepingTheWeightAddsNoDeficit() throws Exception {
        runWizardStep(profile(Gender.FEMALE), "SEDENTARY", 0f);
        // (800 + 1125 - 150 - 161.5) * 1.2 = 1936.2
        assertEquals(1936, CaloriesManager.getBudgetCalorie().intValue());
    }
}
