/*
 * Opens the devices and applications screen for any deep link under the devices authority,
 * whatever its path or query.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.devices_and_apps.DevicesAndApplicationsActivity;
import com.tellalio.android.argus.utils.ContextUtils;

/**
 * Deep link scheme handler.
 *
 * Handles deep links with authority "devices" by opening the devices and applications screen.
 *
 */

public class DevicesUriHandler implements UriHandler {

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && "devices".equalsIgnoreCase(uri.getAuthority())) {
            Intent intent = new Intent(context, DevicesAndApplicationsActivity.class);
            // NEW_TASK allows the screen to be started from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextUtils.startActivity(context, intent, options);
            // Always true once the scheme and authority match.
            rv = true;
        }



        return rv;
    }
}
