/*
 * Turns app-scheme links with authority "share" into a system chooser that shares the text in the
 * link's "value" query parameter.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.utils.ShareIntentBuilder;

public class ShareUrlHandler implements UriHandler {

	private static final String VALUE = "value";

	@Override
	public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
		boolean handled = false;
		if (DeepLinkUtils.isAppScheme(uri)) {
			String method = uri.getAuthority();
			if ("share".equalsIgnoreCase(method)) {
				// A missing parameter gives null, which goes to the builder unchanged as the
				// message; the chooser opens either way.
				String valueToShare = uri.getQueryParameter(VALUE);
				Intent intent = new ShareIntentBuilder()
						.setMessage(valueToShare)
						.build();
				// The chooser lets the user pick which app to share with and is titled with the
				// share-via caption string.
				context.startActivity(Intent.createChooser(intent,
						context.getString(R.string.sharing_share_via_caption)));
				handled = true;
			}
		}
		return handled;
	}
}
