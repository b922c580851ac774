/*
 * Builds a Google Mobile Ads AdRequest carrying the user's gender and birthday, with a fixed set
 * of test devices registered on every request.
 */
package com.tellalio.android.argus.utils;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UserProfile;
import com.google.android.gms.ads.AdRequest;

import java.util.Date;

public class AdUtils {
    /**
     * The profile must not be null, since buildAdForUser calls methods on it directly.
     */
    public static AdRequest buildAdRequestForCurrentUser(UserProfile userProfile) {
        return buildAdForUser(userProfile).build();
    }

    private static AdRequest.Builder buildAdForUser(@NonNull UserProfile userProfile) {
        final AdRequest.Builder builder = new AdRequest.Builder();
        // UNKNOWN is the fallback, so only MALE and FEMALE set a gender; any other value leaves it
        // unset.
        final Gender gender = userProfile.getGender(Gender.UNKNOWN);
        if (gender == Gender.MALE) {
            builder.setGender(AdRequest.GENDER_MALE);
        } else if (gender == Gender.FEMALE) {
            builder.setGender(AdRequest.GENDER_FEMALE);
        }

        final Date birthDay = userProfile.getBirthday();
        if (birthDay != null) {
            builder.setBirthday(birthDay);
        }

        // Each of these three hashed device IDs is marked as a test device.
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder.addTestDevice("84FCBA8AD4DC8D49505DBC6E8261BA0D");
        builder.addTestDevice("2FB27B322CE5A50F6F3289E806998DD1");

        return builder;
    }
}
