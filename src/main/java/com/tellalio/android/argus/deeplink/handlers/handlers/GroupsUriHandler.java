/*
 * Maps app-scheme group and groups links onto web pages under BuildConfig.TELLALIO_HOME with a
 * chromeless query, and opens them in CustomFragmentFullscreenWebViewActivity. A group link whose
 * path contains pending is rebuilt as a groups pending page. Every other matching link keeps its
 * own text from the authority onward.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.webintegration.CustomFragmentFullscreenWebViewActivity;

public class GroupsUriHandler implements UriHandler {
    private static final String PENDING = "pending";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean result;
        if (DeepLinkUtils.isAppScheme(uri) && "group".equalsIgnoreCase(uri.getAuthority())) {
            result = true;
            Uri newUri;
            System.out.println(uri);
            Log.e("TAG", uri.toString());
            if (uri.getPath().contains(PENDING)) {
                newUri = getGroupPendingUri(uri);
            } else {
                newUri = createBasicGroupUri(uri);
            }
            CustomFragmentFullscreenWebViewActivity.start(newUri);
        } else if (DeepLinkUtils.isAppScheme(uri) && "groups".equalsIgnoreCase(uri.getAuthority())) {
            result = true;
            Log.e("TAG", uri.toString());
            Uri newUri = createBasicGroupUri(uri);
            CustomFragmentFullscreenWebViewActivity.start(newUri);
        } else {
            result = false;
        }
        return result;
    }

    private Uri getGroupPendingUri(Uri uri) {
        // Example: path /7/pending/3 gives pending/3 and the page
        // HOME/groups/pending/3?chromeless; the check is a substring match, so a segment such as
        // pendingX also takes this branch.
        String path = uri.getPath().substring(uri.getPath().indexOf(PENDING));
        return Uri.parse(BuildConfig.TELLALIO_HOME + "/groups/" + path + "?chromeless");
    }

    private Uri createBasicGroupUri(@NonNull Uri uri) {
        String group = uri.toString();
        // lastIndexOf picks the final occurrence of the authority, so …//groups/55 becomes
        // HOME/groups/55?chromeless, while a later path segment repeating the authority would
        // start the copy there instead.
        return Uri.parse(BuildConfig.TELLALIO_HOME + "/" +
                group.substring(group.lastIndexOf(uri.getAuthority())) + "?chromeless");
    }
}
