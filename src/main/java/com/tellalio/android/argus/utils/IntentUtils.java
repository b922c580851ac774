/*
 * Opens the given URI with whatever activity handles ACTION_VIEW, started from the passed context.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
    public static void openLinkInExternallBrowser(Context context, Uri uri) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(browserIntent);
    }
}
