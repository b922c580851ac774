package com.tellalio.android.argus.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.secret_settings.SecretSettingsActivity;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * F7: seven taps on the app name of the sign-in screen open the secret settings, whose server
 * address is then the one the app signs up with.
 */
@RunWith(RobolectricTestRunner.class)
public class SecretSettingsTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        TestSupport.startHost();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sevenTapsOpenTheServerSetting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AuthenticationActivity signIn = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        for (int i = 0; i < 7; i++) {
            signIn.findViewById(R.id.activity_authentication_app_textview).performClick();
        }
        TestSupport.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SecretSettingsActivity.class.getName(), started.getComponent().getClassName());

        SecretSettingsActivity settings = Robolectric.buildActivity(SecretSettingsActivity.class, started).setup().get();
        String address = "http://127.0.0.1:" + server.getPort() + "/";
        ((EditText) settings.findViewById(R.id.secret_settings_server)).setText(address);
        settings.findViewById(R.id.secret_settings_server_apply).performClick();
        assertEquals(address, SecretSettingsPreferences.getInstance(context).getServerUri().toString());

        assertNotNull(TestSupport.signUp("developer@example.com", "secret1").getUserId());
    }
}
