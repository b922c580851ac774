package com.tellalio.android.argus.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.social.SignedInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * D5: a setting changed on the settings screen is saved to the profile and synced to the server
 * when the screen is left.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfileSyncTest {

    @Rule
    public SignedInServer server = new SignedInServer();

    @Test
    public void changedUnitsReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Session session = server.signIn("sam@example.org");
        ServiceController<CheckInsSyncService> sync = Robolectric.buildService(CheckInsSyncService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CheckInsSyncService.class),
                sync.get().onBind(new Intent(app, CheckInsSyncService.class)));

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        SettingsFragment units = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_units);
        SignedInServer.waitFor(() -> units.getView() != null
                && ((android.view.ViewGroup) units.getView().findViewById(R.id.options_container)).getChildCount() > 0);

        // The user picks "Metric" in the units row.
        activity.onOptionValueChanged(units, SettingsHelper.OPTION_ID_UNITS, 0, 1);
        activity.onBackPressed();
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        Intent[] started = new Intent[1];
        SignedInServer.waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && UserProfileSyncService.class.getName().equals(next.getComponent().getClassName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        Robolectric.buildService(UserProfileSyncService.class, started[0]).create().startCommand(0, 1);

        SignedInServer.waitFor(() -> UnitsType.METRIC == API.getInstance().callRequest(new UserProfileRequest(session)).getUnits());
    }
}
