package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tellalio.android.argus.utils.IntentUtils;

/**
 * Handler for links of the form openurl:(ACTUAL URL), which are opened in an external browser.
 */
public class OpenInBrowserUriHandler implements UriHandler {

    private static final String OPEN_URL_SCHEMA = "openurl:";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean handled = false;

        if (uri != null) {
            String uriStr = uri.toString();
            // The prefix match is case-sensitive, unlike the equalsIgnoreCase checks in the other
            // handlers. The options bundle is not passed on.
            if (!TextUtils.isEmpty(uriStr) && uriStr.startsWith(OPEN_URL_SCHEMA)) {

                // Remove the "openurl:" prefix so the rest parses as a proper Uri
                uriStr = uriStr.replace(OPEN_URL_SCHEMA, "");

                IntentUtils.openLinkInExternallBrowser(context, Uri.parse(uriStr));
                handled = true;
            }
        }

        return handled;
    }

}
