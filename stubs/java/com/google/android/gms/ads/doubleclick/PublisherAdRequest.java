// Stand-in for com.google.android.gms.ads.doubleclick.PublisherAdRequest of play-services-ads (not served by any registry here).
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ad-manager request; it carries the test devices.
 */
public final class PublisherAdRequest {
    private final List<String> testDevices;

    private PublisherAdRequest(Builder builder) {
        testDevices = Collections.unmodifiableList(new ArrayList<>(builder.testDevices));
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
