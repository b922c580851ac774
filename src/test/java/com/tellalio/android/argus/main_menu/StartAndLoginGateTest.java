/*
 * Checks the launcher's gate and the home screen under Robolectric, against a stub server that is
 * started before each test and stopped after it. MainActivity is built directly. The activities it
 * starts are only read from the shadows' queue of started intents, never launched, so each next
 * screen is built by hand. A sign-up through TestSupport is what moves a launch from the
 * signed-out path to home. The two signed-out launches share one test because the second one's
 * destination depends on the first having happened.
 */
package com.tellalio.android.argus.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.ArgusApplication;
import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.onboarding.GetStartedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The program starts (ArgusApplication) with the launcher's login gate: a first launch goes to
 * the welcome screen, a later signed-out launch to sign-in, a signed-in one shows home with its
 * three tabs, the + button (its screen's activity tiles open their screens) and a left menu whose
 * every entry opens a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginGateTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // JUnit runs this @After method even when a test's assertions fail, so the server is
        // stopped in every case.
        server.stop();
    }

    @Test
    public void signedOutLaunchesGoToWelcomeThenSignIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ArgusApplication);

        // create() runs only onCreate; a signed-out launch must finish and hand off during it, so
        // no later lifecycle step is driven.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(first.isFinishing());
        // getNextStartedActivity takes the oldest recorded intent, or returns null if nothing was
        // started, in which case the next line throws a NullPointerException.
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(GetStartedActivity.class.getName(), next.getComponent().getClassName());

        // The only difference from the first launch is that one launch has already happened, so
        // the redirect to sign-in depends on state the first launch left behind.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(second.isFinishing());
        assertEquals(AuthenticationActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInLaunchShowsHomeWithTabsFabAndMenu() throws Exception {
        // The sign-up leaves a signed-in session, which is what keeps this launch on home instead
        // of finishing.
        TestSupport.signUp("home@example.com", "secret1");

        // setup() runs create, start, resume and the first layout, so views can be found and
        // measured; idle() then runs what was posted to the main looper.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        assertFalse(home.isFinishing());
        ViewPager pager = (ViewPager) home.findViewById(R.id.activity_main_view_pager);
        // One pager page per tab, three in all.
        assertEquals(3, pager.getAdapter().getCount());
        // The tab titles are drawn on the toolbar in a colour other than the toolbar's.
        TextView tab = (TextView) ((ViewGroup) home.findViewById(R.id.toolbar_tab_view)).getChildAt(0);
        assertNotEquals(tab.getCurrentTextColor(),
                ((ColorDrawable) home.findViewById(R.id.main_menu_toolbar).getBackground()).getColor());

        // The click only records an intent, which is why SelectActivity is built on its own just
        // below.
        home.findViewById(R.id.activity_main_fab).performClick();
        assertEquals(SelectActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
        ViewGroup tiles = (ViewGroup) select.findViewById(R.id.popular_view_group)
                .findViewById(R.id.activity_definition_list_element_container);
        // Tiles fill in after their data arrives, so the wait needs both a child and a non-zero
        // height before the first tile's first child is clicked.
        TestSupport.waitFor(() -> tiles.getChildCount() > 0 && tiles.getChildAt(0).getHeight() > 0);
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
        // Some activity must start; which one is not checked.
        assertNotNull(shadowOf(select).getNextStartedActivity());

        ViewGroup menu = (ViewGroup) home.findViewById(R.id.list_slidermenu_left);
        // This is only a lower bound; the loop below clicks every row present.
        assertTrue(menu.getChildCount() >= 11);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            // Each caption reads on the drawer's navy.
            assertTrue("menu entry " + i + " unreadable", ColorUtils.calculateContrast(
                    ((TextView) row.findViewById(R.id.list_view_menu_element_textview)).getCurrentTextColor(),
                    home.getResources().getColor(R.color.left_drawer_background)) >= 3);
            // The started intent is then read from the application's shadow rather than home's.
            row.performClick();
            // Idling first lets a click handler that posts its work reach startActivity before the
            // check.
            TestSupport.idle();
            assertNotNull("menu entry " + i + " opened nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
        // The right drawer holds a fragment once home is set up.
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.fragment_right_drawer));
    }

    @Test
    public void sessionSetWithoutUserIdIsStoredWithTheProfileId() throws Exception {
        // A signed-in user's session comes without a user ID: the stored session a later launch reads holds the profile's ID.
        Session session = TestSupport.signUp("no.id@example.com", "secret1");
        // The default session gets an empty user ID but the real access token from the sign-up.
        SessionController.setDefaultSession(new Session("", session.getAccessToken()));
        // Idling runs posted work, so the preference is read only after anything posted to store
        // it has run.
        TestSupport.idle();
        // A null here means nothing was written under user_id; any other mismatch means an ID
        // other than the signed-up user's was stored.
        assertEquals(session.getUserId(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("Session", Context.MODE_PRIVATE).getString("user_id", null));
    }
}
