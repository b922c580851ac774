package com.tellalio.android.argus.check_ins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Shared steps of part B's tests: the server replacement behind the secret settings' server
 * setting, an account made through the app's own requests, and waiting for asynchronous work
 * (the sync service works on its own threads and answers on the main looper).
 */
public final class BTestSupport {

    private BTestSupport() {
    }

    public static StubServer startServer() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationContextProvider.setApplicationContext(context);
        // Robolectric's device has no id of its own; the API sends one with every request.
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "b0b0b0b0b0b0b0b0");
        }
        StubServer server = StubServer.start(0);
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getPort() + "/");
        SecretSettingsPreferences.getInstance(context).setServerUri(uri);
        API.getInstance().setServerUri(uri);
        return server;
    }

    /** Signs up on the server with the app's requests and keeps the session as sign-in does. */
    public static Session signUp(String email) throws Exception {
        Session session = API.getInstance().callRequest(new SignRequest(email, "secret123", SignRequest.Mode.UP));
        SessionController.setDefaultSession(session);
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(session));
        // the name others see, as the social setup asks for it
        profile.setName(email.substring(0, email.indexOf('@')));
        UserProfile saved = API.getInstance().callRequest(new UpdateUserProfileRequest(session, profile));
        UserProfileManager.setLoggedUserProfile(saved != null ? saved : profile);
        return session;
    }

    /** Runs the main looper until the condition holds (at most about fifteen seconds). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * The app's check-in sync service, created as Android would and answering the app's
     * bindService calls (Robolectric starts no services by itself).
     */
    public static CheckInsSyncService syncService() {
        Application app = RuntimeEnvironment.getApplication();
        CheckInsSyncService service = Robolectric.setupService(CheckInsSyncService.class);
        Intent bind = new Intent(app, CheckInsSyncService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, CheckInsSyncService.class),
                service.onBind(bind));
        return service;
    }

    /** Hands the intents the app started for the sync service to it, as Android would. */
    public static int deliverStartedIntents(CheckInsSyncService service) {
        Application app = RuntimeEnvironment.getApplication();
        int delivered = 0;
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent() != null && CheckInsSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++delivered);
            }
        }
        return delivered;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
