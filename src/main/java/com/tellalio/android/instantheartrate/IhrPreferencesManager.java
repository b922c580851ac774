/*
 * Static accessors for boolean flags covering onboarding completion, first launch, referral
 * welcome and Google Fit integration, all kept in one private preference file reached through the
 * application context. Any caller can therefore use them without holding its own Context. Each
 * getter rereads the file and each setter writes through a fresh editor.
 */
package com.tellalio.android.instantheartrate;

import android.content.SharedPreferences;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * <p/>
 * <code>class</code> IhrPreferencesManager
 * <p/>
 * Used to manage app preferences
 */

public class IhrPreferencesManager {

    // App preferences
    public static final String PREF = "IHR_Preferences";

    public static final String PREF_ONBOARDING = "mOnBoarding";
    private static final String PREF_GOOGLE_FIT_INTEGRATION_ENABLED = "gfit_integration";
    private static final String PREF_REFERRAL_WELCOME = "pref_referral_welcome";

    private static String ONLAUNCH = "ON_LAUNCH";

    public static boolean isOnboardingCompleted() {
        return getPrefs().getBoolean(PREF_ONBOARDING, false);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, and the application context lets these static methods reach
     * the file from anywhere.
     */
    private static SharedPreferences getPrefs() {
        return ApplicationContextProvider.getApplicationContext()
                .getSharedPreferences(PREF, 0);
    }

    public static void setOnboardingCompleted(boolean onBoarding) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        getPrefs().edit().putBoolean(PREF_ONBOARDING, onBoarding).apply();
    }

    /**
     * Returns true until setFirstLaunch stores a value.
     */
    public static boolean isFirstLaunch() {
        return getPrefs().getBoolean(ONLAUNCH, true);
    }

    public static void setFirstLaunch(boolean firstLaunch) {
        getPrefs().edit().putBoolean(ONLAUNCH, firstLaunch).apply();
    }

    public static void setReferralWelcomeVisited(boolean visited) {
        getPrefs().edit().putBoolean(PREF_REFERRAL_WELCOME, visited).apply();
    }

    public static boolean isReferralWelcomeVisited() {
        return getPrefs().getBoolean(PREF_REFERRAL_WELCOME, false);
    }

    public static void setGoogleFitIntegrationEnabled(boolean enabled) {
        getPrefs().edit().putBoolean(PREF_GOOGLE_FIT_INTEGRATION_ENABLED, enabled).apply();
    }

    public static boolean isGoogleFitIntegrationEnabled() {
        return getPrefs().getBoolean(PREF_GOOGLE_FIT_INTEGRATION_ENABLED, false);
    }
}
