package com.tellalio.android.argus.social;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Part D's tests: the server replacement on 127.0.0.1, the app pointed at it through the secret
 * settings' server setting, and users signed up with the app's own sign request.
 */
public class SignedInServer extends ExternalResource {
    public StubServer server;
    public Uri serverUri;
    private final Set<String> signedUp = new HashSet<>();

    @Override
    protected void before() {
        server = StubServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        serverUri = Uri.parse("http://127.0.0.1:" + server.getPort() + "/");
        SecretSettingsPreferences.getInstance(context).setServerUri(serverUri);
        API.getInstance().setServerUri(serverUri);
    }

    @Override
    protected void after() {
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
        server.stop();
    }

    /**
     * Signs the user up on the server (in, when the user was signed up before); the session and
     * profile become the app's, as after sign-in, with the social setup done (the name is the
     * e-mail's local part).
     */
    public Session signIn(String email) throws Exception {
        Session session = API.getInstance().callRequest(new SignRequest(email, "secret",
                signedUp.add(email) ? SignRequest.Mode.UP : SignRequest.Mode.IN));
        UserProfileManager.setLoggedUserProfile(null);
        SessionController.setDefaultSession(session);
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(session));
        if (!profile.isSocialSetupComplete()) {
            profile.setName(email.substring(0, email.indexOf('@')));
            profile = API.getInstance().callRequest(new UpdateUserProfileRequest(session, profile));
        }
        UserProfileManager.setLoggedUserProfile(profile);
        return session;
    }

    /** Runs the main looper until the condition holds (server answers come on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not met in 5 s");
    }
}
