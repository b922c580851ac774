/*
 * Reads and writes the first-launch flag through PreferencesHelper in the "Argus_preferences"
 * store. A store with no stored value reports a first launch until setIsFirstLaunch(false) is
 * saved.
 */
package com.tellalio.android.argus.onboarding;

import android.content.Context;

import com.tellalio.android.argus.utils.PreferencesHelper;

/**
 * Stores the first-launch flag in the "Argus_preferences" store.
 */
public class ArgusParameters {

    /**
     * getDefaultValue gives true, which is the value for a store that has nothing saved under
     * "mFirstLaunch" yet.
     */
    public static final PreferencesHelper.BooleanPreferenceKey FIRST_LAUNCH = new PreferencesHelper.BooleanPreferenceKey("mFirstLaunch") {
        @Override
        public Boolean getDefaultValue() {
            return true;
        }
    };

    private final PreferencesHelper helper;

    public ArgusParameters(Context context) {
        this.helper = PreferencesHelper.of(context, "Argus_preferences");
    }

    public boolean isFirstLaunch() {
        return helper.getPreference(FIRST_LAUNCH);
    }

    public void setIsFirstLaunch(boolean firstLaunch) {
        helper.setPreference(FIRST_LAUNCH, firstLaunch);
    }
}
