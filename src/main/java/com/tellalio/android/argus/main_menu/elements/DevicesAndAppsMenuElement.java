/*
 * Supplies the main-menu entry for devices and applications, with a localized caption and white
 * text. A click starts no screen class itself. It hands the fixed DeepLinkUtils.URI_DEVICES to
 * ParseDeepLinkActivity.launchDeepLinkActivity together with the current activity.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;

/**
 * Starts Devices and Application Activity
 */
public class DevicesAndAppsMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "devices-apps";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return context.getText(R.string.activity_title_devices_and_applications);
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        ParseDeepLinkActivity.launchDeepLinkActivity(activity, DeepLinkUtils.URI_DEVICES);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Uri deepLinkUri() {
        // Null even though the click itself uses a deep-link URI; only executeOnClick refers to
        // URI_DEVICES.
        return null;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
