package com.tellalio.android.argus.goals;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.fragments.NumberPickerDialogFragment;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.main_menu.elements.GoalsMenuElement;
import com.tellalio.android.argus.view.customseekbar.DottedSeekBar;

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
 * The menu's Goals entry lists the goals; the steps goal opens with its default of 10000 on
 * the dotted seek bar, a new pick (12000) is saved to the profile and synced when the screen is
 * left, and the list shows it; the calories goal shows the daily budget. A new user sets a target
 * weight in pounds, the default units.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Every test runs as a fresh user, so goals and units start at their defaults.
        TestSupport.signUp("goals@example.com", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNewStepsGoalIsSavedAndListed() throws Exception {
        // A bare activity stands in for home; the menu element needs only a context and a view to
        // start the goals screen.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new GoalsMenuElement().executeOnClick(home, new View(home));
        Intent open = shadowOf(home).getNextStartedActivity();
        ActivityController<GoalsActivity> goals = Robolectric.buildActivity(GoalsActivity.class, open).setup();
        ListView list = goals.get().findViewById(R.id.fragment_goals_listview);
        // The list is filled asynchronously. A list position equals the child index because the
        // header is child 0.
        waitFor(() -> list.getChildCount() == 6);
        // the header, then water, sleep, steps, weight, calories
        list.performItemClick(list.getChildAt(3), 3, 3);

        // Goal setting is built from the intent that the list click started.
        ActivityController<GoalSettingActivity> setting = Robolectric.buildActivity(GoalSettingActivity.class,
                shadowOf(goals.get()).getNextStartedActivity()).setup();
        DottedSeekBar bar = setting.get().findViewById(R.id.fragment_goal_setting_dottedseekbar);
        // Progress 6 is the default of 10000; moving to 8 gives 12000, so each step of the bar is
        // 1000.
        waitFor(() -> bar.getProgress() == 6);
        // the numbers are drawn above the bar, their baseline at half its top padding
        assertTrue(bar.getPaddingTop() / 2 >= bar.getResources().getDimension(R.dimen.goal_setting_caption_text_size_big));
        bar.setProgress(8);
        // Setting progress from code reports fromUser as false, so the touch callbacks are run by
        // hand as a drag would run them.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onStopTrackingTouch(bar);
        // Leaving the screen is what saves the goal and starts the profile sync.
        setting.pause().stop().destroy();

        Intent sync = null;
        // Drains every started service and keeps the last one aimed at UserProfileSyncService;
        // intents without a component are skipped. If none matches, sync stays null and the next
        // line throws.
        for (Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); started != null;
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            sync = started.getComponent() != null && UserProfileSyncService.class.getName().equals(started.getComponent().getClassName()) ? started : sync;
        }
        assertEquals("Update", sync.getStringExtra("Action"));
        // Pausing and resuming makes the goals list reload and show the new value.
        goals.pause().resume();
        waitFor(() -> shows(list, "12000"));
    }

    @Test
    public void theCaloriesGoalShowsItsBudget() throws Exception {
        // Set before the goals screen opens, so the calories goal reads 2200.
        CaloriesManager.setBudgetCalorie(2200);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new GoalsMenuElement().executeOnClick(home, new View(home));
        GoalsActivity goals = Robolectric.buildActivity(GoalsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = goals.findViewById(R.id.fragment_goals_listview);
        waitFor(() -> list.getChildCount() == 6);
        // Position 5 is the calories goal.
        list.performItemClick(list.getChildAt(5), 5, 5);

        GoalSettingActivity setting = follow(goals, GoalSettingActivity.class);
        TextView value = setting.findViewById(R.id.fragment_goal_setting_weigth_value);
        waitFor(() -> "2200 calories".equals(value.getText().toString()));
    }

    @Test
    public void aNewUserSetsATargetWeight() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new GoalsMenuElement().executeOnClick(home, new View(home));
        GoalsActivity goals = Robolectric.buildActivity(GoalsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = goals.findViewById(R.id.fragment_goals_listview);
        waitFor(() -> list.getChildCount() == 6);
        // Position 4 is the weight goal.
        list.performItemClick(list.getChildAt(4), 4, 4);

        GoalSettingActivity setting = follow(goals, GoalSettingActivity.class);
        View weight = setting.findViewById(R.id.fragment_goal_setting_weight);
        waitFor(() -> shows(weight, "lb"));
        weight.performClick();
        // Lets the picker dialog be added before it is looked up.
        TestSupport.idle();
        // The picker is a child of the screen's first fragment, tagged with its class's simple
        // name.
        NumberPickerDialogFragment picker = (NumberPickerDialogFragment) setting.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag(NumberPickerDialogFragment.class.getSimpleName());
        // a new account has the app's default units, pounds
        assertEquals("lb", String.valueOf(picker.getUnitsText()));
        picker.setValue(165);
        picker.getView().findViewById(R.id.action_done).performClick();
        // The saved weight is shown with one decimal and the unit, with no space between.
        assertTrue(shows(weight, "165.0lb"));
    }
}
