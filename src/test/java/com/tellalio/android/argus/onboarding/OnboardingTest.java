/*
 * Follows the first-launch path with a stub server running. Creating the main activity records an
 * intent for the welcome screen, which is built from it and whose button text is compared with the
 * string resource. Clicking that button records an intent for the authentication screen carrying
 * the onboarding flag, and building that screen must leave its sign-up view switcher on the second
 * child.
 */
package com.tellalio.android.argus.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.main_menu.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The first launch shows the welcome screen; "Get started" opens the onboarding sign-up form.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstLaunchWelcomeLeadsToTheSignUpForm() {
        // Only create() is run; the launcher's start of the welcome screen is recorded by
        // Robolectric rather than opening it, and the next line takes that intent.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent welcomeIntent = shadowOf(launcher).getNextStartedActivity();
        GetStartedActivity welcome = Robolectric.buildActivity(GetStartedActivity.class, welcomeIntent).setup().get();
        TextView getStarted = (TextView) welcome.findViewById(R.id.getstartedbtn);
        assertEquals(welcome.getString(R.string.welcome_screen_get_started), getStarted.getText().toString());

        getStarted.performClick();
        Intent signUpIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), signUpIntent.getComponent().getClassName());
        // The extra is read with a default of false, so a missing onboarding flag fails the
        // assertion.
        assertTrue(signUpIntent.getBooleanExtra(AuthenticationActivity.INTENT_EXTRA_ON_BOARDING, false));

        AuthenticationActivity signUp = Robolectric.buildActivity(AuthenticationActivity.class, signUpIntent).setup().get();
        TestSupport.idle();
        ViewSwitcher form = (ViewSwitcher) signUp.findViewById(R.id.view_switcher_sign_up);
        // With the onboarding flag set, the switcher must show child index 1 rather than index 0.
        assertEquals(1, form.getDisplayedChild());
    }
}
