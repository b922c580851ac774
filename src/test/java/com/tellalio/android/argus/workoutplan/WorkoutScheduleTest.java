package com.tellalio.android.argus.workoutplan;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.elements.WorkoutPlanMenuElement;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * A subscribed user's schedule, posted as the program settings screen posts it, shows its next
 * workout with the workout's details on the Workout plan screen; the player steps through that workout,
 * which is then logged on the schedule, and the workout_log check-in it saves reaches the server.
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
        // The subscription has to be in place before the schedule is posted.
        TestSupport.premium(server, "workouts@example.com", SessionController.getDefaultSession());
        // what the program settings screen posts for a plan on every day from today
        TPUserSettings settings = new TPUserSettings(new DataProgram("Get Started", "Starter", null, 2, "1", "1"));
        // Every weekday is listed, so today is a workout day whatever the date.
        settings.setScheduleDays("SUN,MON,TUE,WED,THU,FRI,SAT");
        // postToServer takes no settings, so it reads the ones stored here.
        WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
        AtomicBoolean posted = new AtomicBoolean();
        // Failures are ignored, so a failed post shows up only as the wait below timing out.
        ProgramEngine.getInstance().postToServer("POST", new ProgramEngine.POSTListener() {
            @Override
            public void success(APIObject schedule) {
                posted.set(true);
            }

            @Override
            public void failure(Exception error) {
            }
        });
        // The screen may open only after the schedule exists on the server.
        waitFor(posted::get);

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new WorkoutPlanMenuElement().executeOnClick(home, new View(home));
        // The controller is kept so that the screen can be paused and resumed later to reload it.
        ActivityController<WorkoutPlanActivity> screen = Robolectric.buildActivity(WorkoutPlanActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        WorkoutPlanActivity plans = screen.get();
        // the schedule's start date is read back, and the next workout's details (with its calories) load
        waitFor(() -> shows(plans.getWindow().getDecorView(), "Full Body 1"));
        waitFor(() -> String.valueOf(((TextView) plans.findViewById(R.id.lblTodayWorkoutCalorie)).getText()).contains("60 cal"));
        // the play button carries its word
        assertEquals("Play", String.valueOf(((TextView) plans.findViewById(R.id.btnPlay)).getText()));
        // the served duration is in minutes
        assertEquals("10 mins, 60 cal", String.valueOf(((TextView) plans.findViewById(R.id.lblTodayWorkoutCalorie)).getText()));
        // The label must be visible on screen, not only filled with text.
        assertTrue(plans.findViewById(R.id.lblTodayWorkoutCalorie).isShown());

        // playing it (once the header is loaded) fetches the audio archive and the exercise videos from the content host
        for (int time = 1; time <= 2; time++) {
            // A hidden progress bar means the header has loaded, so the play button acts on the
            // loaded workout.
            waitFor(() -> plans.getActiveFragment() instanceof PlanSubscriptionFragment && plans.getActiveFragment().getView() != null
                    && !plans.getActiveFragment().getView().findViewById(R.id.pb).isShown());
            plans.getActiveFragment().getView().findViewById(R.id.btnPlay).performClick();
            waitFor(() -> plans.getActiveFragment() instanceof WorkoutDetailFragment);
            plans.getActiveFragment().getView().findViewById(R.id.btnDoWorkout).performClick();
            if (time == 1) {
                // the first time the audio archive is downloaded, and the plan screen is shown again
                ProgramDownloadActivity download = follow(plans, ProgramDownloadActivity.class);
                waitFor(download::isFinishing);
                // Pausing and resuming makes the plan screen refresh after the download returns.
                screen.pause().resume();
            }
        }
        // the host's media player: each downloaded clip lasts 0.13 s (the served clips' length), other sources have no media
        Set<DataSource> clips = new HashSet<>();
        // Both the bare and the separator-joined paths are registered, so a clip matches whichever
        // form the player builds.
        for (String clip : new File(WorkoutPlanCache.getProgramAudioPath()).list()) {
            clips.add(DataSource.toDataSource(WorkoutPlanCache.getProgramAudioPath() + clip));
            clips.add(DataSource.toDataSource(WorkoutPlanCache.getProgramAudioPath() + File.separator + clip));
        }
        // MediaInfo(130, 0) means a 130 ms duration with no preparation delay; a null answer
        // leaves a source without media.
        ShadowMediaPlayer.setMediaInfoProvider(clip -> clips.contains(clip) ? new ShadowMediaPlayer.MediaInfo(130, 0) : null);
        // The player starts only after the plan screen has processed the play request.
        waitFor(() -> shadowOf(plans).peekNextStartedActivity() != null);
        WorkoutPlayerActivity player = follow(plans, WorkoutPlayerActivity.class);
        VideoView video = (VideoView) player.findViewById(R.id.videoView);
        // the ready countdown stands below "Current exercise", not over it
        waitFor(() -> player.findViewById(R.id.restView).isShown());
        assertTrue(player.findViewById(R.id.restView).getTop() >= player.findViewById(R.id.mainView).getBottom());
        // its controls carry their images
        for (int control : new int[] {R.id.btnRevind, R.id.btnPlay, R.id.btnForward, R.id.btnMute}) {
            assertNotNull(((ImageView) player.findViewById(control)).getDrawable());
        }
        // it plays in real time (a 10 s countdown, then each exercise, the squat in two sets, with a 5 s rest between sets and exercises), showing each one
        Set<String> shown = new HashSet<>();
        // The loop is capped at 1000 rounds of about 50 ms, so a stuck player fails after roughly
        // 50 s instead of hanging.
        for (int i = 0; i < 1000 && !player.isFinishing(); i++) {
            endVideo(video);
            shown.add(String.valueOf(((TextView) player.findViewById(R.id.lblExerciseName)).getText()));
            // The looper clock moves the posted countdown steps; the real sleep lets work timed by
            // the wall clock move as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(player.isFinishing());
        assertTrue(shown.containsAll(Arrays.asList("Squat", "Push-up")));
        // the workout is logged on the schedule: the next one is the program's second workout
        AtomicBoolean checked = new AtomicBoolean();
        // checkState reloads the schedule state from the server, which is where the logged workout
        // shows up.
        ProgramEngine.getInstance().checkState(new ProgramEngine.SubscriptionListener() {
            @Override
            public void success(boolean isPaused) {
                checked.set(true);
            }

            @Override
            public void failure(Exception error) {
            }
        });
        waitFor(checked::get);
        // The first workout has been logged, so the state now points at the second one.
        assertEquals(2, (int) WorkoutPlansPreferences.getInstance().getTPUserSettings().getState().getWorkoutNumber());
        // and the plan screen tells of it in words
        screen.pause().resume();
        waitFor(() -> shows(plans.getWindow().getDecorView(), "last workout tomorrow"));
        // and its workout_log check-in, handed to the sync service, reaches the server
        CheckInsSyncService sync = TestSupport.syncService();
        // The check-in reaches the server only when the started intents are delivered to the sync
        // service.
        assertTrue(TestSupport.deliverStartedIntents(sync) >= 1);
        Session session = SessionController.getDefaultSession();
        // Exactly one workout_log check-in is expected, so a duplicate upload fails here.
        waitFor(() -> API.getInstance().callRequest(new CheckInsRequest.Builder().setSession(session).setType("workout_log")
                .build()).getCheckIns().size() == 1);
        // with a log of each set it played (the squat's exercise twice, the push-up's once)
        ICheckIn log = API.getInstance().callRequest(new CheckInsRequest.Builder().setSession(session).setType("workout_log")
                .setExpandCheckIns(true).build()).getCheckIns().get(0);
        List<String> sets = new ArrayList<>();
        // The property is parsed JSON, so its maps and lists are cast unchecked.
        for (Map<String, Object> set : (List<Map<String, Object>>) ((Map<String, Object>) log.getProperty("fitness_workout_json")).get("exercise_logs")) {
            sets.add(String.valueOf(set.get("exercise_id")));
        }
        // Sorting makes the comparison independent of the order in which the sets were logged.
        Collections.sort(sets);
        // Exercise 1 appears twice for the squat's two sets, and exercise 2 once for the push-up.
        assertEquals(Arrays.asList("1", "1", "2"), sets);
        // Destroying the service releases it before the next test.
        sync.onDestroy();
    }

    /** The host's video view: a started video plays to its end at once. */
    private static void endVideo(VideoView video) {
        MediaPlayer.OnCompletionListener end = shadowOf(video).getOnCompletionListener();
        // Only a playing video is completed; pausing it first stops a later round from completing
        // it again.
        if (video.isPlaying() && end != null) {
            video.pause();
            // The listener gets a null player, so the code under test must not rely on that
            // argument.
            end.onCompletion(null);
        }
    }
}
