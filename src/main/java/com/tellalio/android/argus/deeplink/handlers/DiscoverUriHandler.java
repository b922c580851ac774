/*
 * Routes discover deep links either to the hash tag search or to the discover tab of the main
 * screen, and reports every matching link as handled.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.community.HashTagSearcherActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.newsfeed.DiscoverFragment;
import com.tellalio.android.argus.utils.ContextUtils;

/**
 * Deep link scheme handler.
 *
 * Handles deep links with authority "discover": opens the hash tag search when a
 * "tag" query parameter is given, otherwise the discover tab.
 *
 */

public class DiscoverUriHandler implements UriHandler {

	@Override
	public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
		boolean rv = false;
		if (DeepLinkUtils.isAppScheme(uri) && "discover".equalsIgnoreCase(uri.getAuthority())) {
            String tag = uri.getQueryParameter("tag");
            // An empty tag is still non-null, so a link with "?tag=" opens the search with an
            // empty tag.
            if (tag != null) {
                HashTagSearcherActivity.start(context, DiscoverFragment.NAME, tag, options);
            }
            else {
                Intent intent = new Intent(context, MainActivity.class);
				// The flags clear the existing task before MainActivity starts, and the extra
				// selects its discover tab.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("active tab", "discover");
				ContextUtils.startActivity(context, intent, options);
            }
            rv = true;
        }
		return rv;
	}

}
