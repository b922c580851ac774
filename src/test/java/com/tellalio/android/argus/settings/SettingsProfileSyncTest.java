/*
 * End-to-end tests of the main settings screen against a stub server, each under a freshly
 * signed-up session. A change made through the screen's option callback, together with the typed
 * quote, must outlast opening and leaving the heart-rate and sleep sub-screens, whose results are
 * passed back by hand. Leaving the screen queues a start of the profile sync service. The tests
 * pick up that start, run the service and then poll the server's profile. Signing out must clear
 * the local session and make the server refuse the old token.
 */
package com.tellalio.android.argus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.sleeptime.settings.SleepTimeSettingsActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

/**
 * A setting changed on the settings screen is saved to the profile and synced to the server
 * when the screen is left, also after sub-screens were opened; sign-out ends the session on the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileSyncTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The last start of the profile sync service, as the app asked for it. */
    private static Intent lastProfileSync(Application app) throws Exception {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // store the intent it finds.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Drains every queued service start and keeps the last one for the profile sync
            // service, so an earlier start is overridden by a later one.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && UserProfileSyncService.class.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    @Test
    public void changedUnitsReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session session = signUp("sam@example.org");

        // The controller is kept so the test can drive pause and stop after leaving the screen.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        SettingsFragment units = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_units);
        // The units fragment fills its options container after setup, so the test waits until the
        // container holds at least one row before sending a change.
        waitFor(() -> units.getView() != null
                && ((android.view.ViewGroup) units.getView().findViewById(R.id.options_container)).getChildCount() > 0);

        // The user picks "Metric" in the units row.
        activity.onOptionValueChanged(units, SettingsHelper.OPTION_ID_UNITS, 0, 1);
        // Back, then pause and stop, then idling the main looper ensures any work posted on
        // leaving has run before the sync start is looked up.
        activity.onBackPressed();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric only records the start, so the recorded intent is run through a service
        // built by hand.
        Robolectric.buildService(UserProfileSyncService.class, lastProfileSync(app)).create().startCommand(0, 1);

        // Polls the server's profile until its units read METRIC.
        waitFor(() -> UnitsType.METRIC == API.getInstance().callRequest(new UserProfileRequest(session)).getUnits());
    }

    /**
     * Opens a sub-screen from a settings row and leaves it as a user would. The click records a
     * start-for-result, and the sub-activity is built from that very intent. The test then waits
     * for the sub-screen's first switch to exist and presses back. Finally it hands the
     * sub-screen's result code and data back to the settings activity.
     */
    private static void openAndLeave(SettingsActivity settings, int row, Class<? extends Activity> subScreen) throws Exception {
        settings.findViewById(row).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        Activity sub = Robolectric.buildActivity(subScreen, started.intent).setup().get();
        waitFor(() -> sub.getWindow().getDecorView().findViewById(R.id.switch_compat) != null);
        sub.onBackPressed();
        // Robolectric does not route results between activities by itself; without this the
        // settings screen would never see what the sub-screen returned.
        shadowOf(settings).receiveResult(started.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
    }

    @Test
    public void editsSurviveTheHeartRateAndSleepScreensAndReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session session = signUp("hal@example.org");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        SettingsFragment personal = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_personal);
        waitFor(() -> personal.getView() != null
                && ((android.view.ViewGroup) personal.getView().findViewById(R.id.options_container)).getChildCount() > 0);

        ((EditText) activity.findViewById(R.id.edit_text_user_quote)).setText("Keep going");
        // Sets the height to 1.81 through the activity's option callback, the same entry point the
        // units test uses.
        activity.onOptionValueChanged(personal, SettingsHelper.OPTION_ID_PERSONAL_HEIGHT, null, 1.81);
        openAndLeave(activity, R.id.action_setup_heart_rate, InstantHeartRateSettingsActivity.class);
        openAndLeave(activity, R.id.action_setup_sleepTime, SleepTimeSettingsActivity.class);
        // The quote typed before the two sub-screens must still be in its field after both results
        // came back.
        assertEquals("Keep going", ((EditText) activity.findViewById(R.id.edit_text_user_quote)).getText().toString());
        activity.onBackPressed();
        controller.pause().stop();

        Robolectric.buildService(UserProfileSyncService.class, lastProfileSync(app)).create().startCommand(0, 1);
        waitFor(() -> {
            UserProfile onServer = API.getInstance().callRequest(new UserProfileRequest(session));
            // Both values are compared by calling equals on the known side, so a missing height or
            // about text only keeps the poll going.
            return Double.valueOf(1.81).equals(onServer.getHeight()) && "Keep going".equals(onServer.getAbout());
        });
    }

    @Test
    public void signingOutEndsTheSessionOnTheServer() throws Exception {
        Session session = signUp("otto@example.org");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Sign-out asks for confirmation first; the next line presses the dialog's positive
        // button.
        activity.findViewById(R.id.action_sign_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirmation before the local session is checked to
        // be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SessionController.getDefaultSession());

        // The old token is refused once the logout request has reached the server.
        waitFor(() -> {
            // The check bypasses the API client and sends the old access token straight to the
            // current-user endpoint; a 401 answer means the server no longer accepts it.
            HttpURLConnection me = (HttpURLConnection) new URL(API.getInstance().getServerUri() + "v2/users/me").openConnection();
            me.setRequestProperty("Authorization", "OAuth " + session.getAccessToken());
            return me.getResponseCode() == 401;
        });
    }
}
