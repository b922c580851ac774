/*
 * Resets to the launcher activity from LaunchHelper with its notifications drawer requested, for
 * app-scheme links with authority notifications matched ignoring case.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.main_menu.LaunchHelper;
import com.tellalio.android.argus.utils.ContextUtils;

public class NotificationsUriHandler implements UriHandler {
    /**
     * Invoked for notifications links.
     */
    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && "notifications".equalsIgnoreCase(uri.getAuthority())) {
            Intent intent = new Intent(context, LaunchHelper.getLauncherClass());
            // The three flags request a cleared back stack, so the launcher comes up alone instead
            // of over the screens already open.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Unlike the tab handlers, this uses the active drawer key; the launcher must read
            // that exact key and value.
            intent.putExtra("active drawer", "notifications");
            ContextUtils.startActivity(context, intent, options);
            rv = true;
        }
        return rv;
    }
}
