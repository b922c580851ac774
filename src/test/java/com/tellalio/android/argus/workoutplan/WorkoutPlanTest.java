package com.tellalio.android.argus.workoutplan;

import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.elements.WorkoutPlanMenuElement;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The menu's Workout plan entry builds the local workout database from the assets; a user
 * without a plan sees the served programs and the purchase page (its start link opens the program
 * choice), opens the program choice and is sent to the purchase screen to buy one (programs are
 * premium). A subscribed user without a schedule gets the free-play
 * workouts and their images from the content host and downloads the workouts' audio archive before
 * playing one.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutPlanTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before sign-up, because sign-up goes through it.
        server = TestSupport.startServer();
        TestSupport.signUp("workouts@example.com", "secret1");
        // The workout files and audio are written to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // a fresh process: no workout database build has run yet, no preferences of an earlier app are held
        reset(WorkoutPlanActivity.class, "sDatabaseWasCreated", false);
        // The preferences singleton is built again against this test's application.
        reset(WorkoutPlansPreferences.class, "instance", null);
    }

    /**
     * Sets a private static field by reflection; the receiver is null because the field is static.
     */
    private static void reset(Class<?> owner, String staticField, Object value) throws Exception {
        Field field = owner.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFreeUserSeesTheProgramsAndIsOfferedToBuyOne() throws Exception {
        // A bare activity serves as the launching context; follow takes the next activity it
        // started.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new WorkoutPlanMenuElement().executeOnClick(home, new View(home));
        WorkoutPlanActivity plans = follow(home, WorkoutPlanActivity.class);
        // The pager is ready once its adapter holds the single served page.
        waitFor(() -> plans.findViewById(R.id.viewpager) != null
                && ((ViewPager) plans.findViewById(R.id.viewpager)).getAdapter() != null
                && ((ViewPager) plans.findViewById(R.id.viewpager)).getAdapter().getCount() == 1);
        // the served purchase page above them holds the start link and the version the code reads; its link opens the program choice
        WebView page = plans.findViewById(R.id.webView);
        String url = shadowOf(page).getLastLoadedUrl();
        String html;
        // The loaded URL may contain spaces, which have to be percent-encoded before URL will open
        // it.
        try (InputStream in = new URL(url.replace(" ", "%20")).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html.contains("href=\"#start\"") && html.contains("id=\"version\""));
        // Finishing a page with the "#start" fragment stands for a tap on the start link, which
        // the client intercepts.
        shadowOf(page).getWebViewClient().onPageFinished(page, url + "#start");
        // This consumes the program choice that the link started; the image tap below starts
        // another.
        follow(plans, PlanRecommendationActivity.class);

        // The image gets its click listener only after the plans have loaded.
        waitFor(() -> plans.findViewById(R.id.mainImg) != null && plans.findViewById(R.id.mainImg).hasOnClickListeners());
        plans.findViewById(R.id.mainImg).performClick();

        PlanRecommendationActivity choice = follow(plans, PlanRecommendationActivity.class);
        waitFor(() -> choice.findViewById(R.id.viewpager) != null
                && ((ViewPager) choice.findViewById(R.id.viewpager)).getAdapter() != null
                && ((ViewPager) choice.findViewById(R.id.viewpager)).getAdapter().getCount() == 1);
        assertTrue(shows(choice.findViewById(R.id.getAllImg), "Get all programs"));
        choice.findViewById(R.id.getAllImg).performClick();
        // The purchase screen is started for a result.
        Intent buy = shadowOf(choice).getNextStartedActivityForResult().intent;
        assertEquals(PremiumPurchaseActivity.class.getName(), buy.getComponent().getClassName());
        // This extra marks the purchase as made from the workout plan choice.
        assertTrue(buy.getBooleanExtra("workoutplan_selected", false));
    }

    @Test
    public void aSubscribedUserSeesTheFreePlayWorkoutsAndDownloadsTheirAudio() throws Exception {
        // The account must be premium before the screen opens, or the free-user flow is shown
        // instead.
        TestSupport.premium(server, "workouts@example.com", SessionController.getDefaultSession());
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        new WorkoutPlanMenuElement().executeOnClick(home, new View(home));
        WorkoutPlanActivity plans = follow(home, WorkoutPlanActivity.class);
        // With no schedule, a subscribed user lands on the free-play fragment.
        waitFor(() -> plans.getActiveFragment() instanceof PlanFreePlanFragment);
        // Two free-play workouts are served.
        waitFor(() -> plans.findViewById(R.id.list) != null && ((ListView) plans.findViewById(R.id.list)).getAdapter() != null
                && ((ListView) plans.findViewById(R.id.list)).getAdapter().getCount() == 2);
        ListView list = (ListView) plans.findViewById(R.id.list);
        // each row's background image comes from the content host
        waitFor(() -> list.getChildCount() > 0 && ((ImageView) list.getChildAt(0).findViewById(R.id.mainImg)).getDrawable() != null);
        // The row text joins the duration in minutes with the calories.
        assertTrue(shows(list, "5 mins, 30 cal"));
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(() -> plans.getActiveFragment() instanceof WorkoutDetailFragment && shows(plans.getActiveFragment().getView(), "Quick Full Body"));

        plans.getActiveFragment().getView().findViewById(R.id.btnDoWorkout).performClick();
        ProgramDownloadActivity download = follow(plans, ProgramDownloadActivity.class);
        // The download screen finishes itself once the archive is stored.
        waitFor(download::isFinishing);
        // A true "result" extra reports that the download succeeded.
        assertTrue(shadowOf(download).getResultIntent().getBooleanExtra("result", false));
        assertTrue(Utils.isDirFilesExist());
        // The archive has been unpacked into the program audio folder.
        assertTrue(new File(WorkoutPlanCache.getProgramAudioPath(), "music_warm_up.mp4").isFile());
    }
}
