package com.tellalio.android.argus.settings;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.request.UserProfileRequest;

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
 * D5: a setting changed on the settings screen is saved to the profile and synced to the server
 * when the screen is left.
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

    @Test
    public void changedUnitsReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session session = signUp("sam@example.org");

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        SettingsFragment units = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_units);
        waitFor(() -> units.getView() != null
                && ((android.view.ViewGroup) units.getView().findViewById(R.id.options_container)).getChildCount() > 0);

        // The user picks "Metric" in the units row.
        activity.onOptionValueChanged(units, SettingsHelper.OPTION_ID_UNITS, 0, 1);
        activity.onBackPressed();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && UserProfileSyncService.class.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        Robolectric.buildService(UserProfileSyncService.class, started[0]).create().startCommand(0, 1);

        waitFor(() -> UnitsType.METRIC == API.getInstance().callRequest(new UserProfileRequest(session)).getUnits());
    }
}
