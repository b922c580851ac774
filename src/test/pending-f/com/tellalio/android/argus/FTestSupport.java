package com.tellalio.android.argus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;

import java.time.Duration;
import java.util.concurrent.Callable;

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
        Context context = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start(0);
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getPort() + "/");
        // What the secret settings screen does with a new server address.
        SecretSettingsPreferences.getInstance(context).setServerUri(uri);
        API.getInstance().setServerUri(uri);
        return server;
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
