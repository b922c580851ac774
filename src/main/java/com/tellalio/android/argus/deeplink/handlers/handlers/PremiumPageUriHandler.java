/*
 * Opens the premium purchase screen for app-scheme links with authority "asset", preselecting a
 * product when the link asks to purchase one.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;

public class PremiumPageUriHandler implements UriHandler {

	private static final String PRODUCT_IDENTIFIER_KEY = "productIdentifier";

	private static final String PURCHASE_STRING = "purchase";

	@Override
	public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
		boolean handeled = false;
		if (DeepLinkUtils.isAppScheme(uri) && "asset".equalsIgnoreCase(uri.getAuthority())) {
			// A product is selected only when the last path segment is "purchase" (in any case)
			// and the productIdentifier value is longer than one character. For example,
			// productIdentifier=ab qualifies, but "a" or a missing value does not.
			if (uri.getLastPathSegment() != null && uri.getLastPathSegment().equalsIgnoreCase(PURCHASE_STRING)) {
				String productIdentifier = uri.getQueryParameter(PRODUCT_IDENTIFIER_KEY);
				if (productIdentifier != null && productIdentifier.length() > 1) {
					Bundle bundle = new Bundle();
					bundle.putString(PremiumPurchaseActivity.BUY_PRODUCT_IDENTIFIER, productIdentifier);
					PremiumPurchaseActivity.start(context, bundle);
					handeled = true;
				}
			}
			// Any other asset link falls back to the plain purchase screen, including a purchase
			// link without a usable identifier, so every asset link counts as handled.
			if (!handeled) {
				PremiumPurchaseActivity.start(context);
				handeled = true;
			}
		}
		return handeled;
	}
}
