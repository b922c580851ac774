/*
 * Walks a new user's premium status through the app with a stub server. checkStatus asks the
 * status handler and waits for its callback, and the profile's stored status and the paid-features
 * policy are read after those calls. The test checks the unpaid case, a purchase click answered as
 * unavailable, the upload of a pending receipt, the tour and premium-screen pagers filled from the
 * downloaded app settings. It then sets the user to premium on the server and checks that the
 * purchase screen closes and the post-purchase card gets a title.
 */
package com.tellalio.android.argus.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.main_menu.PaidFeaturesPolicyProvider;
import com.tellalio.android.argus.post_premium_purchase.PostPremiumActivity;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.instantheartrate.activity.UpgradeNewPremiumActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The premium status comes from the server (v2/assets/com.fitnessbuddy.premium) and gates
 * time spans (ads: AdsTest); the purchase screen's billing answers unpaid; a pending receipt is uploaded
 * (v2/assets); the screen closes for a premium user.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private StubServer server;
    /**
     * The application context, used by the policy, the receipt calls and the shared-preferences
     * check.
     */
    private Context context;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void checkStatus(Session session) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // The callback's status and error are ignored; only its arrival ends the wait, after which
        // the caller reads the stored status.
        new PremiumStatusHandler().checkUserStatus(session, (status, error) -> done.set(true));
        TestSupport.waitFor(done::get);
    }

    @Test
    public void statusFromServerGatesPurchaseAndAds() throws Exception {
        Session session = TestSupport.signUp("buyer@example.com", "secret1");
        checkStatus(session);
        assertFalse(PremiumStatus.isPremium(UserProfile.getPremiumStatus()));
        assertFalse(PaidFeaturesPolicyProvider.from(context).shouldUnlockTimeSpans());

        PremiumPurchaseActivity purchase = Robolectric.buildActivity(PremiumPurchaseActivity.class).setup().get();
        TestSupport.idle();
        purchase.findViewById(R.id.premium_purchase_monthly).performClick();
        assertEquals(context.getString(R.string.premium_purchase_unavailable),
                ((TextView) purchase.findViewById(R.id.premium_purchase_status)).getText().toString());
        // A second check after the unavailable purchase shows the click did not turn the user
        // premium.
        checkStatus(session);
        assertFalse(PremiumStatus.isPremium(UserProfile.getPremiumStatus()));

        PremiumPurchaseActivity.setPendingReceipt(context,
                "{\"duration\":2678400,\"type\":\"com.fitnessbuddy.premium\",\"productId\":\"monthly\",\"receipt\":\"{}\"}");
        PremiumPurchaseActivity.uploadAnyPendingReceipt(context);
        // The upload counts as done once the pendingReceipt entry in the PremiumPurchaseActivity
        // preferences file is gone.
        TestSupport.waitFor(() -> context.getSharedPreferences("PremiumPurchaseActivity", Context.MODE_PRIVATE)
                .getString("pendingReceipt", null) == null);

        // The premium tour's pages come from the remote app settings.
        AtomicBoolean loaded = new AtomicBoolean();
        AZB.downloadAppSettings(() -> loaded.set(true));
        TestSupport.waitFor(loaded::get);
        UpgradeNewPremiumActivity tour = Robolectric.buildActivity(UpgradeNewPremiumActivity.class).setup().get();
        ViewPager pages = (ViewPager) tour.findViewById(R.id.verticalviewpager);
        assertTrue(pages.getAdapter().getCount() > 1);
        // A swipe up on a page's content turns to the next page.
        TestSupport.idle();
        long t = SystemClock.uptimeMillis();
        // The gesture runs down the pager's horizontal centre x, with every y given as a fraction
        // of its height h.
        float x = pages.getWidth() / 2f, h = pages.getHeight();
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h * 0.6f, 0));
        // Ten moves of 0.04·h each climb from the 0.6·h start: at i = 10 the y is h·(0.6 − 0.4) =
        // 0.2·h, the same point as the release, and event times step by 10 ms up to t + 100 before
        // the release at t + 110.
        for (int i = 1; i <= 10; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, h * (0.6f - 0.04f * i), 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, h * 0.2f, 0));
        // Index 1 is the second page; the swipe began on page 0.
        assertEquals(1, pages.getCurrentItem());
        // and so do the premium screen's ("calorieapp_premium")
        PremiumScreenActivity premiumScreen = Robolectric.buildActivity(PremiumScreenActivity.class).setup().get();
        assertTrue(((ViewPager) premiumScreen.findViewById(R.id.premium_screen_pager)).getAdapter().getCount() > 1);

        // The app sees this server-side change only through the checkStatus call that follows.
        server.setPremium("buyer@example.com", true);
        checkStatus(session);
        assertTrue(PremiumStatus.isPremium(UserProfile.getPremiumStatus()));
        assertTrue(PaidFeaturesPolicyProvider.from(context).shouldUnlockTimeSpans());

        PremiumPurchaseActivity again = Robolectric.buildActivity(PremiumPurchaseActivity.class).setup().get();
        // For a premium user the purchase screen finishes without any click, which this wait
        // watches for.
        TestSupport.waitFor(again::isFinishing);
        PostPremiumActivity post = Robolectric.buildActivity(PostPremiumActivity.class).setup().get();
        // The check passes once the first card's title holds any text.
        TestSupport.waitFor(() -> ((TextView) post.findViewById(R.id.post_premium_card_one_title)).length() > 0);
    }
}
