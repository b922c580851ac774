/*
 * Stores and reads a "first launch" flag in the "IHR_preferences" store through PreferencesHelper.
 */
package com.tellalio.android.instantheartrate;

import android.content.Context;

import com.tellalio.android.argus.utils.PreferencesHelper;

public class InstantHeartRateParameters {

    /**
     * Until setIsFirstLaunch writes a value, reads return true, so every launch counts as the
     * first.
     */
    public static final PreferencesHelper.BooleanPreferenceKey FIRST_LAUNCH_IHR = new PreferencesHelper.BooleanPreferenceKey("mSetUserMeasurement") {
        @Override
        public Boolean getDefaultValue() {
            return true;
        }
    };

    private final PreferencesHelper helper;

    public InstantHeartRateParameters(Context context) {
        helper = PreferencesHelper.of(context, "IHR_preferences");
    }

    public boolean isFirstLaunch() {
        return helper.getPreference(FIRST_LAUNCH_IHR);
    }

    public void setIsFirstLaunch(boolean isFirstLaunch) {
        helper.setPreference(FIRST_LAUNCH_IHR, isFirstLaunch);
    }
}
