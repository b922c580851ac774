package com.tellalio.android.argus.premium;

/**
 * Told how the upload of a purchase receipt to the server ended.
 */
public interface PremiumCallbackInterface {

    /**
     * In PremiumPurchaseActivity, success closes the screen, while failure only shows a message.
     */
    void success();

    void failure();
}
