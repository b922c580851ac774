/*
 * Keeps a first-launch flag in the "ST_preferences" store through PreferencesHelper, reading and
 * writing it with one shared key.
 */
package com.tellalio.android.sleeptime;

import android.content.Context;

import com.tellalio.android.argus.utils.PreferencesHelper;

public class SleepTimeParameters
{
    /**
     * Stored under "mSetUserMeasurement". With no saved value the default is true, so a fresh
     * install reports a first launch until setIsFirstLaunch(false) is called.
     */
    public static final PreferencesHelper.BooleanPreferenceKey FIRST_LAUNCH_ST = new PreferencesHelper.BooleanPreferenceKey("mSetUserMeasurement")
    {
        @Override
        public Boolean getDefaultValue()
        {
            return true;
        }
    };

    private final PreferencesHelper helper;

    public SleepTimeParameters(Context context)
    {
        this.helper = PreferencesHelper.of(context, "ST_preferences");
    }

    public boolean isFirstLaunch()
    {
        return helper.getPreference(FIRST_LAUNCH_ST);
    }

    public void setIsFirstLaunch(boolean firstLaunchProvided)
    {
        helper.setPreference(FIRST_LAUNCH_ST, firstLaunchProvided);
    }
}
