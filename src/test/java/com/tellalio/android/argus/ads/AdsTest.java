/*
 * Takes one signed-up account through both ad states. The sequence is: download the remote app
 * settings, refresh the premium status, then build an AdsContainer and an interstitial controller
 * for the heart rate placement. The server then marks the same account premium and the status is
 * refreshed again. After that, the same container is set up again and the factory is asked again.
 * Each half relies on the settings download and the status check having finished before setupAds
 * and the factory run.
 */
package com.tellalio.android.argus.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.main_menu.ads.EmptyInterstitialAdControllerImpl;
import com.tellalio.android.argus.main_menu.ads.InterstitatialAdFactory;
import com.tellalio.android.argus.main_menu.ads.InterstitialAdController;
import com.tellalio.android.argus.utils.AZB;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * A user without premium gets the ad switcher (in-house banners from the remote app settings
 * and the AdMob stand-in) and interstitials; a premium user gets neither.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private StubServer server;

    @Before
    public void setUp() {
        // The server's own remote app settings, with in-house banners for the heart rate screens.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Asks PremiumStatusHandler for the session's status and waits until its callback has set the
     * flag. The callback's status and error are not examined, so which status took effect shows
     * only in the assertions that follow.
     */
    private void checkStatus(Session session) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        new PremiumStatusHandler().checkUserStatus(session, (status, error) -> done.set(true));
        TestSupport.waitFor(done::get);
    }

    @Test
    public void adsForFreeUsersAndNoneForPremium() throws Exception {
        Session session = TestSupport.signUp("viewer@example.com", "secret1");
        AtomicBoolean loaded = new AtomicBoolean();
        // The in-house banners counted below come from these settings, so the download must finish
        // before loadAd fills the pager.
        AZB.downloadAppSettings(() -> loaded.set(true));
        TestSupport.waitFor(loaded::get);
        checkStatus(session);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AdsContainer ads = new AdsContainer(activity);
        ads.setupAds("IHR");
        assertTrue(ads.getChildAt(0) instanceof AdSwitcherImpl);
        ads.loadAd(new UserProfile(), AdsListener.NULL);
        ViewPager banners = (ViewPager) ads.findViewById(R.id.inhouse_ad_pager);
        // One page, matching the single in-house banner the server's settings give the heart rate
        // screens.
        assertEquals(1, banners.getAdapter().getCount());
        // The same resource id, preference key and last argument are passed again after the
        // premium change, so the two factory calls differ only in the premium status they see.
        InterstitialAdController interstitial =
                InterstitatialAdFactory.newInstance(activity, R.string.ad_interstitial_id_ihr, "HEARTRATE_INTERSTITIAL_PREFERENCE", 0);
        assertTrue(interstitial.shouldShowInterstitial());

        server.setPremium("viewer@example.com", true);
        checkStatus(session);
        // setupAds runs again on the same container, and child 0 must now be the empty switcher
        // instead of the ad switcher.
        ads.setupAds("IHR");
        assertTrue(ads.getChildAt(0) instanceof EmptyAdSwitcherImpl);
        assertEquals(EmptyInterstitialAdControllerImpl.class,
                InterstitatialAdFactory.newInstance(activity, R.string.ad_interstitial_id_ihr, "HEARTRATE_INTERSTITIAL_PREFERENCE", 0).getClass());
    }
}
