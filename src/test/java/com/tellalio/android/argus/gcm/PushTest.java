/*
 * Checks both sides of push handling against a stub server. The registration service stores a
 * device token, which must come back with an "android_" prefix. The test then delivers a message
 * to the listener service and reads the single notification it posts. Tapping that notification,
 * through the receiver its pending intent targets, must start ParseDeepLinkActivity with the
 * message's link. The token system property is cleared after the test.
 */
package com.tellalio.android.argus.gcm;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The device registers its push token with the server; a received push is shown as a
 * notification whose tap opens the push's deep link.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @After
    public void clearToken() {
        // System properties belong to the whole JVM, so the token would leak into later tests if
        // it were not cleared.
        System.clearProperty("com.google.android.gms.iid.token");
    }

    @Test
    public void registersAndOpensPushLinks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        signUp("pia@example.org");
        // The registration service reads this property as the device token in this test.
        System.setProperty("com.google.android.gms.iid.token", "device-token-1");
        // handleIntent runs the intent service's work synchronously, so the token is stored before
        // the assertion below.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class))
                .create().handleIntent();
        assertEquals("android_device-token-1", RegistrationIntentService.getGcmToken(app));

        // Builds the intent a message arrives as; the aps extra is JSON that carries the alert
        // text and the link to open.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234")
                .putExtra("type", "device")
                .putExtra("aps", "{\"alert\":\"Your band was synced\",\"url\":\"com.tellalio.android.argus://devices\"}");
        // startCommand runs the listener with flags 0 and start id 1.
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push must produce exactly one notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // getSavedIntent returns the intent held inside the notification's pending intent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Calls the receiver directly, in place of the system firing the pending intent when the
        // notification is tapped.
        new GcmOnNotificationActionReceiver().onReceive(app, tap);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ParseDeepLinkActivity.class.getName(), opened.getComponent().getClassName());
        // The link from the aps url field arrives as the started intent's data.
        assertEquals(Uri.parse("com.tellalio.android.argus://devices"), opened.getData());
    }
}
