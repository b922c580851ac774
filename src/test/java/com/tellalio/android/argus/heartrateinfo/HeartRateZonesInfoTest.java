/*
 * Checks that InstantHeartRateInfoActivity derives its zone ranges from the logged-in profile's
 * resting and maximum heart rates, not from age. The profile is static state on
 * UserProfileManager, so it is set before the activity is built and cleared after the test.
 */
package com.tellalio.android.argus.heartrateinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The heart-rate zones are 50 to 100 % of the user's heart-rate reserve.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartRateZonesInfoTest {

    @After
    public void tearDown() {
        // Clears the static profile so later tests see no logged-in user.
        UserProfileManager.setLoggedUserProfile(null);
    }

    @Test
    public void zonesComeFromTheUsersRestingAndMaximumRates() {
        UserProfile profile = new UserProfile();
        // With the age-based option off, the profile's own resting and maximum rates are used.
        profile.setBasedOnAgeEnabled(false);
        profile.setRestingHR(60.0);
        profile.setMaximuHR(200.0);
        UserProfileManager.setLoggedUserProfile(profile);

        ActivityController<InstantHeartRateInfoActivity> controller =
                Robolectric.buildActivity(InstantHeartRateInfoActivity.class).setup();
        // Runs pending main-looper work, so the zone texts are filled in before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        InstantHeartRateInfoActivity activity = controller.get();

        // reserve 140: 50 % -> 130, 60 % -> 144, ..., 100 % -> 200
        assertEquals("130bpm - 144bpm", ((TextView) activity.findViewById(R.id.warmup_bpm)).getText().toString());
        // 60 + 0.8 × 140 = 172 and 60 + 0.9 × 140 = 186.
        assertEquals("172bpm - 186bpm", ((TextView) activity.findViewById(R.id.extreme_bpm)).getText().toString());
        assertEquals("186bpm - 200bpm", ((TextView) activity.findViewById(R.id.max_bpm)).getText().toString());
        // Takes the activity through its teardown steps after the checks.
        controller.pause().stop().destroy();
    }
}
