/*
 * Callbacks an in-house ad uses to request purchases and log events. NULL is a shared no-op
 * instance that AdsContainer passes when ads are disabled.
 */
package com.tellalio.android.argus.ads;

import android.os.Bundle;

public interface AdsListener {

    AdsListener NULL = new AdsListener() {
        @Override
        public void purchaseProduct(String productId) {
        }

        @Override
        public void logEvent(String eventId, Bundle extra) {
        }

        @Override
        public void logPremiumEvent() {
        }
    };

    void purchaseProduct(String oneYearSubscriptionId);
    void logEvent(String name, Bundle bundle);

    void logPremiumEvent();
}
