/*
 * Subclass of BasicInterstitialAdController that adds nothing beyond passing its context to the
 * parent constructor.
 */
package com.tellalio.android.argus.main_menu;

import android.content.Context;
import android.support.annotation.NonNull;

public class PremiumUserIntersitialAdController extends BasicInterstitialAdController {

    public PremiumUserIntersitialAdController(@NonNull Context context) {
        super(context);
    }
}
