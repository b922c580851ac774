/*
 * Supplies the main-menu entry for managing invities, captioned from a string resource, with white
 * text and no deep link; a tap hands the activity to ManageInvitiesActivity.start.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.referrals.ManageInvitiesActivity;

/**
 * Start Manage Invities activity
 */
public class ManageInvitiesMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        // Same drawable name as the friends and followers entry, so both entries use the same
        // icon.
        return "friends";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return context.getString(R.string.manage_invities);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        ManageInvitiesActivity.start(activity);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Uri deepLinkUri() {
        return null;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
