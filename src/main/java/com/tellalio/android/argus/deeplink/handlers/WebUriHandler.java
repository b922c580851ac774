package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;

/**
 * Opens web pages in the in-app web view: http(s) links, and app links "secureweb/&lt;host&gt;/&lt;path&gt;"
 * which stand for "https://&lt;host&gt;/&lt;path&gt;". Other app links (asset, add_food, water...) are left to the
 * handlers after this one.
 */
public class WebUriHandler implements UriHandler {

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        Uri webUri = null;
        final String scheme = uri.getScheme();
        if (DeepLinkUtils.SCHEME_HTTP.equalsIgnoreCase(scheme) || DeepLinkUtils.SCHEME_HTTPS.equalsIgnoreCase(scheme)) {
            webUri = uri;
        } else if (DeepLinkUtils.isAppScheme(uri) && DeepLinkUtils.AUTHORITY_SECUREWEB.equalsIgnoreCase(uri.getAuthority())) {
            // The encoded path keeps its percent-escapes, so rebuilding the uri does not decode
            // them a second time.
            final String path = uri.getEncodedPath();
            // A path of "" or "/" holds no host to build a web address from.
            if (path != null && path.length() > 1) {
                final String query = uri.getEncodedQuery();
                webUri = Uri.parse(DeepLinkUtils.SCHEME_HTTPS + ":/" + path + (query != null ? "?" + query : ""));
            }
        }

        if (webUri != null) {
            // Neither context nor options are used; the page always opens with the same start
            // call.
            FullScreenWebViewActivity.start(webUri, true);
        }
        return webUri != null;
    }
}
