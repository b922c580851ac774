/*
 * Opens mailto links: when the scheme matches, ignoring case, the URI is wrapped in an ACTION_VIEW
 * intent and shown through a system chooser, and the method reports whether it launched it.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.utils.Log;

public class EMailUriHandler implements UriHandler {
    private static final String LOG_TAG = "EMailUriHandler";
    private static final String SCHEME_E_MAIL_TO = "mailto";

    /**
     * Invoked for email links.
     */
    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (SCHEME_E_MAIL_TO.equalsIgnoreCase(uri.getScheme())) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                Intent chooser = Intent.createChooser(intent, context.getString(R.string.title_intent_chooser));
                // The check runs on the plain intent, not the chooser, so the chooser only opens
                // when some app can view the address; rv is set before startActivity, so a launch
                // that throws still returns true after the error is logged.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    rv = true;
                    context.startActivity(chooser);
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Exception thrown while handling uri \"" + uri + "\"!", t);
            }
        }
        return rv;
    }
}
