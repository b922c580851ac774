/*
 * Supplies the main-menu entry for the premium purchase screen, captioned from a string resource
 * and drawn in orange. Each tap first logs a premium-selection event with the Facebook
 * AppEventsLogger, tagged with the screen it came from. It then starts the purchase screen with
 * the single-top flag.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.facebook.appevents.AppEventsLogger;

/**
 * Start premium purchase screen
 */
public class PremiumMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "premium";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return context.getString(R.string.premium);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        AppEventsLogger mEventsLogger = AppEventsLogger.newLogger(activity);
        Bundle parameters = new Bundle();
        // The key and the event name are shared constants from MainViewGroupNew; only the value
        // "More Screen - Menu" belongs to this entry.
        parameters.putString(MainViewGroupNew.SELECTION_SCREEN, "More Screen - Menu");
        mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT,
                parameters);
        PremiumPurchaseActivity.start(activity, Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public @Nullable Uri deepLinkUri() {
        return null;
    }

    @Override
    public int textColor() {
        // RGB 243, 174, 60, an orange.
        return Color.rgb(243, 174, 60);
    }
}
