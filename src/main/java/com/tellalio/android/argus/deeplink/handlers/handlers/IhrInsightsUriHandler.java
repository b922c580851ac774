/*
 * Opens MainActivity on its insights page for app-scheme links with authority insights, matched
 * ignoring case; any other link returns false.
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
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.utils.IntentConstants;

public class IhrInsightsUriHandler implements UriHandler {
    private static final int TAB_INSIGHTS = 1;

    /**
     * Invoked for ihr insights links.
     */
    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = true;
        if (DeepLinkUtils.isAppScheme(uri) && "insights".equalsIgnoreCase(uri.getAuthority())) {
            Intent intent = new Intent(context, MainActivity.class);
            // TAB_INSIGHTS, 1, is the value stored under VIEW_PAGER_CURRENT_ITEM for MainActivity
            // to read.
            intent.putExtra(IntentConstants.VIEW_PAGER_CURRENT_ITEM, TAB_INSIGHTS);
            // The activity is started straight on the context, so the options bundle is never used
            // here.
            context.startActivity(intent);
        } else {
            rv = false;
        }
        return rv;
    }

}
