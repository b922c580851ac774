package com.tellalio.android.argus.onboarding;

/**
 * The name the launcher's login gate opens on a first launch: the welcome screen.
 */
public class GetStartedActivity extends WelcomeScreenActivity {
}
