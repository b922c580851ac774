/*
 * Runs the real API client against a StubServer on a local port, which it reaches only through the
 * secret settings' server URI. The API is a process-wide singleton, so setUp clears any server an
 * earlier test left on it and tearDown clears the preference and the default session. The test
 * signs up, stores the session as the default, reads the profile, and sends the read profile
 * together with a changed deep copy as an update. It then reads the profile again to check that
 * both changed fields were stored.
 */
package com.tellalio.android.argus.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.net.Uri;
import android.provider.Settings;

import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.SignRequest;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * The API client against the stub server, reached through the secret settings' server setting:
 * requests are built and answers parsed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiServerTest {

    private StubServer mServer;

    @Before
    public void setUp() {
        ApplicationContextProvider.setApplicationContext(RuntimeEnvironment.getApplication());
        // A device always has an id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // The port is read back from the server instead of being fixed, and that value is put into
        // the secret settings URI.
        mServer = StubServer.start(0);
        // The API lives as long as the process: forget a server that an earlier test set on it.
        API.getInstance().setServerUri(null);
        SecretSettingsPreferences.getInstance(RuntimeEnvironment.getApplication())
                .setServerUri(Uri.parse("http://127.0.0.1:" + mServer.getPort() + "/"));
    }

    @After
    public void tearDown() {
        // Both the preferred server and the default session outlive this test, so they are reset
        // to keep the next test off a stopped server and another user's token.
        SecretSettingsPreferences.getInstance(RuntimeEnvironment.getApplication()).setServerUri(null);
        SessionController.setDefaultSession(null);
        mServer.stop();
    }

    @Test
    public void signUpThenSendTheProfileDifferenceAndReadItBack() throws Exception {
        final API api = API.getInstance();
        // The API's own server was cleared in setUp, so the port it reports here shows it took the
        // URI from the secret settings.
        assertEquals(mServer.getPort(), api.getServerUri().getPort());

        final Session session = api.callRequest(new SignRequest("ann@example.org", "secret1", SignRequest.Mode.UP));
        assertNotNull(session.getAccessToken());
        // The profile requests below are built without a session, so they depend on this default
        // being set.
        SessionController.setDefaultSession(session);

        final UserProfile before = api.callRequest(new UserProfileRequest());
        // The update gets both the profile as read and a changed deep copy, so name and weight are
        // the only fields that differ between them.
        final UserProfile after = before.deepCopy();
        after.setName("Ann Lee");
        after.setWeight(61.5);
        api.callRequest(new UpdateUserProfileRequest(before, after));

        final UserProfile stored = api.callRequest(new UserProfileRequest());
        assertEquals("Ann Lee", stored.getName());
        // A delta of 0 demands the exact double back; 61.5 is exactly representable, so any change
        // made on the round trip would show.
        assertEquals(61.5, stored.getWeight(), 0);
    }
}
