/*
 * Drives the instant heart-rate settings screen end to end against a stub server, which is started
 * before each test and stopped after it. A session is signed up and the screen is built. The
 * beep-with-pulse switch is found by its row title and clicked. Leaving the screen must then
 * return RESULT_OK with an edited profile whose flag is set. The test then picks up the profile
 * sync service start the app queued, runs that service by hand, and polls the server's profile
 * until the flag shows there.
 */
package com.tellalio.android.argus.settings;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UserProfileRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * A heart-rate setting switched on the settings screen comes back in the edited profile and
 * is synced to the server by the profile sync service.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateSettingsSyncTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search for the switch in the row whose name text equals the given title.
     * findViewById on a group returns the first match anywhere below it, so on an outer group the
     * first name and the first switch can belong to different rows. The same-parent check accepts
     * them only when they sit in one row; otherwise the search goes down into each child in turn.
     * Returns null when no row matches.
     */
    private static SwitchCompat switchNamed(View view, CharSequence name) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            TextView title = (TextView) group.findViewById(R.id.text_view_name);
            View toggle = group.findViewById(R.id.switch_compat);
            if (title != null && toggle != null && name.toString().contentEquals(title.getText()) && title.getParent() == toggle.getParent()) {
                return (SwitchCompat) toggle;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                SwitchCompat found = switchNamed(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void beepWithPulseIsSavedAndSynced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session session = signUp("hank@example.org");
        InstantHeartRateSettingsActivity activity = Robolectric.buildActivity(InstantHeartRateSettingsActivity.class).setup().get();
        CharSequence beep = activity.getText(R.string.activity_settings_option_heartrate_beep_with_pulse);
        View root = activity.getWindow().getDecorView();
        // The option rows may be built after setup, so the lookup is retried through waitFor
        // before the click.
        waitFor(() -> switchNamed(root, beep) != null);

        switchNamed(root, beep).performClick();
        // Leaving the screen is what hands the edited profile back as the activity result, which
        // the next lines read from the activity's shadow.
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        UserProfile edited = shadowOf(activity).getResultIntent().getParcelableExtra("SubSettingsActivity:UserProfile");
        assertTrue(edited.getBeepWithPulseOrDefault());

        // A one-element array lets the lambda, which may only capture effectively final locals,
        // store what it finds.
        Intent[] sync = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Drains every queued service start in one pass and keeps the last one aimed at the
            // profile sync service; starts of other services are dropped.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && UserProfileSyncService.class.getName().equals(next.getComponent().getClassName())) {
                    sync[0] = next;
                }
            }
            return sync[0] != null;
        });
        // Robolectric only records startService calls, so the recorded intent is fed to a service
        // built by hand; startCommand runs it with flags 0 and start id 1.
        Robolectric.buildService(UserProfileSyncService.class, sync[0]).create().startCommand(0, 1);
        // Reads the profile back from the stub server until the beep-with-pulse flag is true
        // there.
        waitFor(() -> API.getInstance().callRequest(new UserProfileRequest(session)).getBeepWithPulseOrDefault());
    }
}
