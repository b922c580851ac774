/*
 * Turns app-scheme links with authority "group" or "groups" into web addresses under
 * BuildConfig.TELLALIO_HOME, appends a "chromeless" query, and opens them in a full-screen web
 * view. For "group" links whose path contains "pending", only the path from "pending" onward is
 * kept, under a "groups" segment. All other matching links keep everything from the authority
 * onward. Any other link returns false.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.webintegration.CustomFragmentFullscreenWebViewActivity;

public class GroupsUriHandler implements UriHandler {
    private static final String PENDING = "pending";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = true;
        if (DeepLinkUtils.isAppScheme(uri) && "group".equalsIgnoreCase(uri.getAuthority())) {
            System.out.println(uri);
            Log.e("TAG", uri.toString());
            Uri groupUri;
            // contains matches "pending" anywhere in the path, including inside a longer segment.
            if (uri.getPath().contains(PENDING)){
                groupUri = getGroupPendingUri(uri);
            } else{
                 groupUri = createBasicGroupUri(uri);
            }
            CustomFragmentFullscreenWebViewActivity.start(groupUri);
        } else if (DeepLinkUtils.isAppScheme(uri) && "groups".equalsIgnoreCase(uri.getAuthority())) {
            Log.e("TAG", uri.toString());
            Uri groupUri = createBasicGroupUri(uri);
            CustomFragmentFullscreenWebViewActivity.start(groupUri);
        }  else {
            rv = false;
        }
        // If the uri is our scheme but the host is different, we ignore this uri.
        return rv;
    }

    private Uri getGroupPendingUri(Uri uri) {
        // Example: path "/abc/pending/7" gives "pending/7", so the result is TELLALIO_HOME +
        // "/groups/pending/7?chromeless". Only the path is used, so the original query and
        // fragment are dropped.
        String substrUri = uri.getPath().substring(uri.getPath().indexOf(PENDING));

        return Uri.parse(BuildConfig.TELLALIO_HOME + "/" + "groups" + "/" + substrUri + "?" + "chromeless");
    }

    private Uri createBasicGroupUri(@NonNull Uri uri) {
        String uriString = uri.toString();
        int authorityIndex = uriString.lastIndexOf(uri.getAuthority());
        String restOfUri = uriString.substring(authorityIndex);

        return Uri.parse(BuildConfig.TELLALIO_HOME + "/" + restOfUri + "?" + "chromeless");
    }
}
