package com.tellalio.android.argus.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.tellalio.android.argus.BuildConfig;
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
 * D4: app links go to the first registered handler that takes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkDispatchTest {

    private Application app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        SessionController.setDefaultSession(new Session("user-1", "token-1"));
    }

    @After
    public void signOut() {
        SessionController.setDefaultSession(null);
    }

    private Intent open(String link) {
        shadowOf(app).clearNextStartedActivities();
        assertTrue(link, ParseDeepLinkActivity.launchDeepLinkActivity(app, Uri.parse(link)));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened for " + link, started);
        return started;
    }

    @Test
    public void sleepReportGoesToTheSleepScreenBeforeTheGeneralAddHandler() {
        Intent started = open("com.tellalio.android.argus://checkins/add?type=sleepreport");
        assertEquals(SleepTimeResolverActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra(SleepTimeResolverActivity.EXTRA_ACTIVITY_DEFINITION_KEY));
    }

    @Test
    public void relativeUserTagOpensThatUser() {
        Intent started = open("/user/42");
        assertEquals(UserDetailsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra(UserDetailsActivity.USER_ID_KEY));
    }

    @Test
    public void webLinksOpenInTheWebViewButAppAssetLinksReachThePurchaseScreen() {
        Intent web = open("https://www.example.org/page");
        assertEquals(FullScreenWebViewActivity.class.getName(), web.getComponent().getClassName());

        Intent asset = open("com.tellalio.android.argus://asset/purchase");
        assertEquals(PremiumPurchaseActivity.class.getName(), asset.getComponent().getClassName());
    }

    @Test
    public void challengeLinkOpensTheChallengePage() {
        Intent started = open("com.tellalio.android.argus://challenge/7");
        assertEquals(CustomFragmentFullscreenWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(BuildConfig.TELLALIO_HOME + "/challenge/7?chromeless"), started.getParcelableExtra("ADDRESS_KEY"));
    }

    @Test
    public void caloriesSetupIsReportedHandled() {
        Intent started = open(DeepLinkUtils.URI_CALORIES_SETUP.toString());
        assertEquals(GoalWeightSetupActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void withoutSessionEveryLinkGoesToSignIn() {
        SessionController.setDefaultSession(null);
        Intent started = open("/user/42");
        assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
    }
}
