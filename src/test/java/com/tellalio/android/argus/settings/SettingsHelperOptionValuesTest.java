/*
 * Checks, without any screen, how SettingsHelper turns option choices into values of the profile
 * it edits. A fresh empty profile is set, three option changes are fed in, and the profile read
 * back must hold the mapped enum and number values.
 */
package com.tellalio.android.argus.settings;

import static org.junit.Assert.assertEquals;

import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The values the settings options write into the edited profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelperOptionValuesTest {

    private SettingsHelper helper;

    @Before
    public void setUp() {
        helper = new SettingsHelper(RuntimeEnvironment.getApplication());
        // The helper writes into the profile given here, so it must be set before any option
        // change.
        helper.setUserProfile(new UserProfile());
    }

    @Test
    public void choicesAreStoredAsProfileValues() {
        // Only the option id and the new value are exercised; the first and third arguments are
        // passed as null.
        helper.onOptionValueChanged(null, SettingsHelper.OPTION_ID_UNITS, null, 1);
        helper.onOptionValueChanged(null, SettingsHelper.OPTION_ID_PERSONAL_GENDER, null, 0);
        helper.onOptionValueChanged(null, SettingsHelper.OPTION_ID_SLEEP_TIME_WAKEUP_PHASE, null, 3);

        UserProfile profile = helper.getUserProfile();
        // Choice 1 for units gives METRIC, choice 0 for gender gives FEMALE, and choice 3 for the
        // wake-up phase is stored as 30.
        assertEquals(UnitsType.METRIC, profile.getUnits());
        assertEquals(Gender.FEMALE, profile.getGender());
        assertEquals(Integer.valueOf(30), profile.getWakeUpPhase());
    }
}
