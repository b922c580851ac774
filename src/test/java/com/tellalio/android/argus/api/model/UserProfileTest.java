package com.tellalio.android.argus.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/**
 * The profile's difference (what is sent to v2/users/me) and its application, its JSON and its
 * parcel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserProfileTest {

    private static UserProfile profile() {
        final UserProfile profile = new UserProfile();
        profile.setId("u1");
        profile.setName("Ann Lee");
        profile.setWeight(70.0);
        profile.setUnits(UnitsType.METRIC);
        profile.setGoal("steps", new Goal("steps", 8000.0));
        final Calendar birthday = Calendar.getInstance();
        birthday.clear();
        birthday.set(1990, Calendar.MARCH, 4);
        profile.setBirthday(birthday.getTime());
        return profile;
    }

    @Test
    public void differenceHoldsOnlyChangesAndApplyingItGivesTheNewProfile() {
        final UserProfile oldProfile = profile();
        final UserProfile newProfile = oldProfile.deepCopy();
        newProfile.setWeight(68.5);
        newProfile.setGoal("steps", new Goal("steps", 10000.0));
        newProfile.setHeartHealthCircle(true);

        assertEquals(8000.0, oldProfile.getGoals2().get("steps").getGoal(), 0);
        final UserProfile difference = UserProfile.generateDifferenceUserProfile(oldProfile, newProfile);
        assertNull(difference.getName());
        assertEquals(68.5, difference.getWeight(), 0);
        assertEquals(Boolean.TRUE, difference.isHeartHealthProgram());
        assertTrue(UserProfile.generateDifferenceUserProfile(newProfile, newProfile.deepCopy()).isEmpty());

        UserProfile.applyDifference(oldProfile, difference);
        assertEquals(newProfile, oldProfile);
    }

    @Test
    public void jsonUsesTheServerNamesAndSurvivesAParcel() throws Exception {
        final UserProfile profile = profile();
        final JsonNode json = ObjectMapperProvider.getSharedJsonInstance().readTree(profile.toString());
        assertEquals("1990-03-04", json.get("birthday").asText());
        assertEquals("metric", json.get("units").asText());
        assertEquals(8000.0, json.get("goals2").get("steps").get("goal").asDouble(), 0);
        assertFalse(json.has("email"));

        final Parcel parcel = Parcel.obtain();
        try {
            profile.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            assertEquals(profile, UserProfile.CREATOR.createFromParcel(parcel));
        } finally {
            parcel.recycle();
        }
        assertEquals("Ann", profile.getFirstName());
        assertEquals(0.4f, profile.calculateCaloriesAccuracy(), 1e-6);
    }
}
