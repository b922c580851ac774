/*
 * Opens the premium purchase screen for app-scheme links with authority "asset". When the last
 * path segment is "purchase" and the "productIdentifier" query is longer than one character, that
 * product id is passed to the screen. Every other "asset" link opens the general screen. Every
 * "asset" link returns true.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;

public class PremiumPageUriHandler implements UriHandler {
    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && "asset".equalsIgnoreCase(uri.getAuthority())) {
            if (uri.getLastPathSegment() != null && uri.getLastPathSegment().equalsIgnoreCase("purchase")) {

                String packageId = uri.getQueryParameter("productIdentifier");

                // A one-character id such as "a" fails this check and falls through to the general
                // screen.
                if (packageId != null && packageId.length() > 1) {
                    Bundle b = new Bundle();
                    b.putString(PremiumPurchaseActivity.BUY_PRODUCT_IDENTIFIER, packageId);
                    PremiumPurchaseActivity.start(context, b);
                    rv = true;
                }
            }

            // This fallback is why any "asset" link returns true, whatever its path or query.
            if (!rv) {
                PremiumPurchaseActivity.start(context);
                rv = true;
            }
        }
        return rv;
    }
}
