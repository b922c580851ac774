/*
 * Static getters and setters for app-wide flags and the flash mode, all kept in one preferences
 * file opened through the application context in multi-process mode. Each call fetches the
 * preferences anew, and each value has a fixed default that is returned until it is first written.
 */
package com.tellalio.android.argus.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

public class SharedPreferencesHelper {

    private static final String FLASH_MODE = "flashMode";

    private static SharedPreferences getPreferences() {
        // Going through the application context means callers need not supply a Context.
        return ApplicationContextProvider.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_HELPER, Context.MODE_MULTI_PROCESS);
    }

    private static SharedPreferences.Editor getPreferencesEditor() {
        return ApplicationContextProvider.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_HELPER, Context.MODE_MULTI_PROCESS).edit();
    }

    private static final String SHARED_PREFERENCES_HELPER = "sharedPreferencesHelper";
    /**
     * These key strings are what is stored, spelling included. Changing one makes earlier saved
     * values unreachable, and the getter then falls back to its default.
     */
    private static final String STEP_COUNTING_NOTIFICATION_ENABLED = "stepCountingNotificaitonEnabled";
    private static final String STEP_COUNTING_ENABLED = "stepCountingEnabled";

    public static void setStepCountingEnabled(final boolean stepCountingEnabled) {
        // commit writes synchronously on the calling thread, and its success result is ignored
        // here.
        getPreferencesEditor().putBoolean(STEP_COUNTING_ENABLED, stepCountingEnabled).commit();
    }

    public static boolean isStepCountingEnabled() {
        // Step counting is on unless it was explicitly turned off.
        final boolean defaultValue = true;
        return getPreferences().getBoolean(STEP_COUNTING_ENABLED, defaultValue);
    }

    public static void setStepCountingNotificationEnabled(final boolean stepCountingNotificationEnabled) {
        getPreferencesEditor().putBoolean(STEP_COUNTING_NOTIFICATION_ENABLED, stepCountingNotificationEnabled).commit();
    }

    public static boolean isStepCountingNotificationEnabled() {
        final boolean defaultValue = true;
        return getPreferences().getBoolean(STEP_COUNTING_NOTIFICATION_ENABLED, defaultValue);
    }

    private static final String STEP_COUNTING_PROMPT_ENABLED = "stepCountingPromptEnabled";

    public static boolean isShowStepCountingPromptEnabled() {
        // Both prompts default to shown until a setter stores false.
        return getPreferences().getBoolean(STEP_COUNTING_PROMPT_ENABLED, true);
    }

    public static void setShowStepCountingPromptEnabled(final boolean showStepCountingPrompt) {
        getPreferencesEditor().putBoolean(STEP_COUNTING_PROMPT_ENABLED, showStepCountingPrompt).commit();
    }

    private static final String STEP_NOTIFICATION_PROMPT_ENABLED = "stepNotification";

    public static boolean isShowNotificationPromptEnabled() {
        return getPreferences().getBoolean(STEP_NOTIFICATION_PROMPT_ENABLED, true);
    }

    public static void setShowNotificationPromptEnabled(final boolean showNotificationPrompt) {
        getPreferencesEditor().putBoolean(STEP_NOTIFICATION_PROMPT_ENABLED, showNotificationPrompt).commit();
    }

    // true - use Google Fit, false - use the app's own step counting
    private static final String USE_GOOGLE_FIT = "stepCountingMethod";

    /**
     * The stored key is stepCountingMethod, not the constant's name. Absent a value, false is
     * returned, so the app's own counting applies.
     */
    public static boolean getUseGoogleFit() {
        return getPreferences().getBoolean(USE_GOOGLE_FIT, false);
    }

    public static void setUseGoogleFit(final boolean useGoogleFit) {
        getPreferencesEditor().putBoolean(USE_GOOGLE_FIT, useGoogleFit).commit();
    }

    public static int getFlashMode() {
        // Returns 0 when no mode was saved; callers define what the integer means.
        return getPreferences().getInt(FLASH_MODE, 0);
    }

    public static void setFlashMode(final int mode) {
        // apply updates the in-memory value at once and writes to disk in the background, unlike
        // the commit used by the other setters.
        getPreferencesEditor().putInt(FLASH_MODE, mode).apply();
    }

}
