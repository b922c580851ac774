/*
 * Supplies the main-menu entry for settings, captioned from the settings activity title, with
 * white text and no deep link. A tap starts SettingsActivity with a plain explicit intent.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.settings.SettingsActivity;

/**
 * Start settings activity
 */
public class SettingsMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "settings";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return context.getText(R.string.activity_title_settings);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        // No flags are set here, whereas some other entries add NEW_TASK or SINGLE_TOP.
        Intent i = new Intent(activity, SettingsActivity.class);
        activity.startActivity(i);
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
