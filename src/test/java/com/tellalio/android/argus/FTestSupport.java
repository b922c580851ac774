package com.tellalio.android.argus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Shared steps of part F's job tests: the server replacement behind the secret settings' server
 * setting, an account made through the app's own requests, and waiting for asynchronous work.
 */
public final class FTestSupport {

    private FTestSupport() {
    }

    public static StubServer startServer() {
        return startServer(StubServer.defaultDataDir());
    }

    /** Starts the server replacement with the given data directory (content the test provides). */
    public static StubServer startServer(File dataDir) {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh install: no session or profile left from an earlier test in this sandbox.
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
        UserProfile.setPremiumStatus(null);
        StubServer server = StubServer.start(0, dataDir);
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getPort() + "/");
        // What the secret settings screen does with a new server address.
        SecretSettingsPreferences.getInstance(context).setServerUri(uri);
        API.getInstance().setServerUri(uri);
        connectSyncService();
        return server;
    }

    /**
     * The app's check-in sync service, created as Android would and answering the app's
     * bindService calls (Robolectric starts no services by itself).
     */
    public static void connectSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        CheckInsSyncService service = Robolectric.setupService(CheckInsSyncService.class);
        Intent bind = new Intent(app, CheckInsSyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CheckInsSyncService.class), service.onBind(bind));
    }

    /** Signs up on the server with the app's requests and keeps the session as sign-in does. */
    public static Session signUp(String email, String password) throws Exception {
        Session session = API.getInstance().callRequest(new SignRequest(email, password, SignRequest.Mode.UP));
        SessionController.setDefaultSession(session);
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(session));
        UserProfileManager.setLoggedUserProfile(profile);
        return session;
    }

    /** Runs the main looper until the condition holds (at most about ten seconds). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            // Advances the looper's clock too, so posted delays and animations run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
