/*
 * Opens links with the "market" scheme, compared ignoring case, through a system chooser whose
 * title comes from resources. It returns true only when some installed app can view the link. Any
 * exception is logged and does not escape.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Log;

public class MarketUriHandler implements UriHandler {

    private static final String LOG_TAG = "MarketUriHandler";
    private static final String SCHEME_MARKET = "market";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {

        boolean rv = false;
        if (SCHEME_MARKET.equalsIgnoreCase(uri.getScheme())) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                final Intent openIntent = Intent.createChooser(intent, context.getString(R.string.title_intent_chooser));
                // The check is made on the plain intent, because the chooser intent would resolve
                // to the chooser even with no app able to view the link.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    // rv is set before the launch, so if startActivity throws, the exception is
                    // logged but true is still returned.
                    rv = true;
                    context.startActivity(openIntent);
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Exception thrown while handling uri \"" + uri + "\"!", t);
            }
        }

        return rv;
    }
}
