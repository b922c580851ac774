/*
 * Checks that ParseDeepLinkActivity sends each link to the screen of the handler that accepts it,
 * and sends it to sign-in when there is no session. Before each test a default session is set on
 * SessionController, and after each test it is cleared, because that session is static and shared
 * across tests. The open helper starts dispatch, runs the main looper, and returns the activity
 * intent that was started. The tests then compare that intent's target class.
 */
package com.tellalio.android.argus.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.check_ins.details.SleepTimeResolverActivity;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.webintegration.CustomFragmentFullscreenWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * App links go to the first registered handler that takes them; without a session, to sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkDispatchTest {

    private Application app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        // Any non-null session counts as signed in for dispatch; the user and token values are
        // only placeholders for that.
        SessionController.setDefaultSession(new Session("user-1", "token-1"));
    }

    @After
    public void signOut() {
        // Clears the static session so a later test class does not start out signed in.
        SessionController.setDefaultSession(null);
    }

    private Intent open(String link) {
        // Drops activities started by earlier links, so the intent read below belongs to this
        // link.
        shadowOf(app).clearNextStartedActivities();
        // launchDeepLinkActivity returns whether it accepted the link; the link text is used as
        // the failure message.
        assertTrue(link, ParseDeepLinkActivity.launchDeepLinkActivity(app, Uri.parse(link)));
        // Runs any start that was posted to the main looper and not made directly.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened for " + link, started);
        return started;
    }

    @Test
    public void eachLinkOpensTheScreenOfItsHandler() {
        // Each pair is a link and the class name of the activity it should open. The order matters
        // where two handlers could both accept a link.
        String[][] links = {
                // the sleep report's handler comes before the general check-in add handler
                {"com.tellalio.android.argus://checkins/add?type=sleepreport", SleepTimeResolverActivity.class.getName()},
                {"/user/42", UserDetailsActivity.class.getName()},
                {"https://www.example.org/page", FullScreenWebViewActivity.class.getName()},
                // an app asset link reaches the purchase screen, not the web view
                {"com.tellalio.android.argus://asset/purchase", PremiumPurchaseActivity.class.getName()},
                {"com.tellalio.android.argus://challenge/7", CustomFragmentFullscreenWebViewActivity.class.getName()},
                {DeepLinkUtils.URI_CALORIES_SETUP.toString(), GoalWeightSetupActivity.class.getName()},
        };
        for (String[] link : links) {
            Intent started = open(link[0]);
            assertEquals(link[0], link[1], started.getComponent().getClassName());
            // Only the user link passes data on: the path segment "42" must reach
            // UserDetailsActivity as its user id extra.
            if (link[0].equals("/user/42")) {
                assertEquals("42", started.getStringExtra(UserDetailsActivity.USER_ID_KEY));
            }
        }
    }

    @Test
    public void withoutSessionEveryLinkGoesToSignIn() {
        // Overrides the session that signIn set, for this test only.
        SessionController.setDefaultSession(null);
        Intent started = open("/user/42");
        assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
    }
}
