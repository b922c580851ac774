package com.tellalio.android.argus.mealplans;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Shared steps of part C's job tests: point the app at the server replacement through the
 * secret settings' server setting, load the app settings from it, and wait for asynchronous work.
 */
public final class CTestSupport {

    private CTestSupport() {
    }

    public static StubServer startServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationContextProvider.setApplicationContext(context);
        StubServer server = StubServer.start(0);
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getPort() + "/");
        SecretSettingsPreferences.getInstance(context).setServerUri(uri);
        API.getInstance().setServerUri(uri);
        CountDownLatch loaded = new CountDownLatch(1);
        AZB.downloadAppSettings(loaded::countDown);
        for (int i = 0; i < 200 && loaded.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            loaded.await(50, TimeUnit.MILLISECONDS);
        }
        return server;
    }

    /** Runs the main looper until the condition holds (at most about ten seconds). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
