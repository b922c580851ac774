package com.tellalio.android.argus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The values the settings options write into the edited profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelperOptionValuesTest {

    private SettingsHelper helper;

    @Before
    public void setUp() {
        helper = new SettingsHelper(RuntimeEnvironment.getApplication());
        helper.setUserProfile(new UserProfile());
    }

    @Test
    public void choicesAreStoredAsProfileValues() {
        helper.onOptionValueChanged(null, SettingsHelper.OPTION_ID_UNITS, null, 1);
        helper.onOptionValueChanged(null, SettingsHelper.OPTION_ID_PERSONAL_GENDER, null, 0);
        helper.onOptionValueChanged(null, SettingsHelper.OPTION_ID_SLEEP_TIME_WAKEUP_PHASE, null, 3);

        UserProfile profile = helper.getUserProfile();
        assertEquals(UnitsType.METRIC, profile.getUnits());
        assertEquals(Gender.FEMALE, profile.getGender());
        assertEquals(Integer.valueOf(30), profile.getWakeUpPhase());
    }

    @Test
    public void stepCounterChoiceDoesNotTouchTheWakeUpPhase() {
        helper.onOptionValueChanged(null, SettingsHelper.OPTION_ID_STEP_COUNTER_CLIENT_TYPE, 0, 1);

        assertNull(helper.getUserProfile().getWakeUpPhase());
    }

    @Test
    public void optionIdsAreUniqueApartFromTheDateAlias() throws Exception {
        Map<Integer, String> ids = new HashMap<>();
        for (Field field : SettingsHelper.class.getFields()) {
            if (field.getName().startsWith("OPTION_ID_") && Modifier.isStatic(field.getModifiers())
                    && !field.getName().equals("OPTION_ID_DATE")) {
                String previous = ids.put(field.getInt(null), field.getName());
                assertTrue(field.getName() + " has the id of " + previous, previous == null);
            }
        }
    }
}
