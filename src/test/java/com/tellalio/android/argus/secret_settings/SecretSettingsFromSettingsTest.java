package com.tellalio.android.argus.secret_settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Seven quick taps on the logo in the settings open the secret settings, where the server
 * address is set for the whole app (the app then signs up there) and GZIP request compression is
 * turned off and on.
 */
@RunWith(RobolectricTestRunner.class)
public class SecretSettingsFromSettingsTest {

    @Test
    public void sevenTapsOpenSecretSettingsWhichSetTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.startHost();
        StubServer stubServer = StubServer.start(0);
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            for (int i = 0; i < 7; i++) {
                settings.findViewById(R.id.image_view_tellalio_logo).performClick();
            }
            // The main looper is idled so any work the taps post to the main thread has run before
            // the intents are read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Other activities may have been started along the way, so intents are taken until the
            // secret-settings one; if none matches, started ends as null and the next line throws
            // a NullPointerException.
            do {
                started = shadowOf(app).getNextStartedActivity();
            } while (started != null && !SecretSettingsActivity.class.getName().equals(started.getComponent().getClassName()));
            assertEquals(SecretSettingsActivity.class.getName(), started.getComponent().getClassName());

            SecretSettingsActivity secret = Robolectric.buildActivity(SecretSettingsActivity.class, started).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The trailing slash is part of the address; both checks below compare by Uri
            // equality, so the stored value must match it exactly.
            Uri server = Uri.parse("http://127.0.0.1:" + stubServer.getPort() + "/");
            ((EditText) secret.findViewById(R.id.secret_settings_server)).setText(server.toString());
            secret.findViewById(R.id.secret_settings_server_apply).performClick();

            assertEquals(server, SecretSettingsPreferences.getInstance(app).getServerUri());
            assertEquals(server, API.getInstance().getServerUri());
            // the app's requests go to that server
            assertNotNull(TestSupport.signUp("developer@example.com", "secret1").getUserId());

            secret.findViewById(R.id.secret_settings_gzip).performClick();
            assertFalse(API.getInstance().isServerGZIPContentEnabled());
            secret.findViewById(R.id.secret_settings_gzip).performClick();
            assertTrue(API.getInstance().isServerGZIPContentEnabled());
        } finally {
            stubServer.stop();
        }
    }
}
