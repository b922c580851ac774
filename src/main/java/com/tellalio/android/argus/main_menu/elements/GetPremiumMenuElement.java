/*
 * Supplies a main-menu entry that uses the gift drawable and the get-premium caption but, when
 * tapped, starts SendReferralActivity. It has no deep link and draws its caption in a light blue
 * instead of the white default.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.referrals.SendReferralActivity;

public class GetPremiumMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "gift";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return context.getString(R.string.get_premium_menu_element);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        SendReferralActivity.start(activity);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    @Nullable
    public Uri deepLinkUri() {
        return null;
    }

    @Override
    public int textColor() {
        // RGB 84, 174, 227, a light blue.
        return Color.rgb(84, 174, 227);
    }
}
