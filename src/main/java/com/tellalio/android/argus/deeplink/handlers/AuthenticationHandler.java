/*
 * Redirects a deep link to the sign-in screen when no default session exists, clearing the current
 * task; otherwise it returns false and leaves the link alone.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.utils.ContextUtils;

/**
 * Deep link handler.
 *
 * Opens the authentication screen when there is no default session.
 */

public class AuthenticationHandler implements UriHandler {
    /**
     * Serves both as the query parameter checked on the link and as the extra key passed on; the
     * extra's value is always IHR.
     */
    private static String LAUNCHED_FROM = "LaunchedFrom";
    private static String IHR = "IHR";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        try {
            if(SessionController.getDefaultSession()==null) {
                Intent intent = new Intent(context, AuthenticationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Only the presence of the parameter is tested, so any value, even an empty one,
                // sets the extra.
                if(uri.getQueryParameter(LAUNCHED_FROM)!=null)
                {
                    intent.putExtra(LAUNCHED_FROM, IHR);
                }
                ContextUtils.startActivity(context, intent, options);
                rv = true;
            }
        } catch(Throwable e) {

        }

        return rv;
    }
}
