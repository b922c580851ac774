// Stand-in for com.google.android.gms.ads.AdRequest of play-services-ads (not served by any registry here).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * What an ad request says about the user: gender, birthday and the test devices.
 */
public final class AdRequest {
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private final int gender;
    private final Date birthday;
    private final List<String> testDevices;

    /**
     * The request keeps gender, birthday and test devices but gives no way to read them back,
     * unlike the library's AdRequest, which has getters such as getGender.
     */
    private AdRequest(Builder builder) {
        gender = builder.gender;
        birthday = builder.birthday;
        testDevices = Collections.unmodifiableList(new ArrayList<>(builder.testDevices));
    }

    public static final class Builder {
        private int gender = GENDER_UNKNOWN;
        private Date birthday;
        private final List<String> testDevices = new ArrayList<>();

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
