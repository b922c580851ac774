/*
 * Handles app-scheme links whose authority is the challenge one and shows a web page for them in
 * the full-screen web view activity. A path of at most one character opens the default challenges
 * url. Any longer path is added after the site home and the authority, with ?chromeless. The
 * method returns true only when it took the link.
 */
package com.tellalio.android.argus.webintegration.interceptors;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.webintegration.CustomFragmentFullscreenWebViewActivity;

/**
 * Opens the challenges web page for app links "challenge[/&lt;id&gt;...]": the site's page with the same
 * path, without the site chrome.
 */
public class ChallengeUriHandler implements UriHandler {

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && DeepLinkUtils.AUTHORITY_CHALLENGE.equalsIgnoreCase(uri.getAuthority())) {
            final String path = uri.getPath();
            // Example: path "/42" gives home + "/" + authority + "/42?chromeless". Path "/" has
            // length 1, so it falls back to CHALLENGES_URL, as does a missing path.
            final Uri webUri = (path == null || path.length() < 2)
                    ? BuildConfig.CHALLENGES_URL
                    : Uri.parse(BuildConfig.TELLALIO_HOME + "/" + DeepLinkUtils.AUTHORITY_CHALLENGE + path + "?chromeless");
            CustomFragmentFullscreenWebViewActivity.start(webUri);
            rv = true;
        }
        return rv;
    }
}
