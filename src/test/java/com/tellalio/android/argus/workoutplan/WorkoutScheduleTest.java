package com.tellalio.android.argus.workoutplan;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.elements.WorkoutPlanMenuElement;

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
 * C8: a subscribed user's schedule, posted as the program settings screen posts it, shows its next
 * workout with the workout's details on the Workout plan screen; the workout_log check-in the player
 * saves reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutScheduleTest {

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
    public void aSubscribedUserSeesTheNextWorkoutOfTheSchedule() throws Exception {
        TestSupport.premium(server, "workouts@example.com", SessionController.getDefaultSession());
        // what the program settings screen posts for a plan on every day from today
        TPUserSettings settings = new TPUserSettings(new DataProgram("Get Started", "Starter", null, 2, "1", "1"));
        settings.setScheduleDays("SUN,MON,TUE,WED,THU,FRI,SAT");
        WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
        AtomicBoolean posted = new AtomicBoolean();
        ProgramEngine.getInstance().postToServer("POST", new ProgramEngine.POSTListener() {
            @Override
            public void success(APIObject schedule) {
                posted.set(true);
            }

            @Override
            public void failure(Exception error) {
            }
        });
        waitFor(posted::get);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new WorkoutPlanMenuElement().executeOnClick(home, new View(home));
        WorkoutPlanActivity plans = follow(home, WorkoutPlanActivity.class);
        // the schedule's start date is read back, and the next workout's details (with its calories) load
        waitFor(() -> shows(plans.getWindow().getDecorView(), "Full Body 1"));
        waitFor(() -> String.valueOf(((TextView) plans.findViewById(R.id.lblTodayWorkoutCalorie)).getText()).contains("60 cal"));
    }

    @Test
    public void aWorkoutLogWithTheWorkoutDatabasesUserReachesTheServer() throws Exception {
        CheckInsSyncService sync = TestSupport.syncService();
        // as DataFitnessWorkoutLog builds it: user_id is the workout database's user number
        CheckIn log = new CheckIn("workout_log");
        log.setProperty("user_id", 1L);
        log.setTimestamp(System.currentTimeMillis());
        sync.onStartCommand(new Intent().putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", log), 0, 1);
        Session session = SessionController.getDefaultSession();
        waitFor(() -> API.getInstance().callRequest(new CheckInsRequest.Builder().setSession(session).setType("workout_log")
                .build()).getCheckIns().size() == 1);
        sync.onDestroy();
    }
}
