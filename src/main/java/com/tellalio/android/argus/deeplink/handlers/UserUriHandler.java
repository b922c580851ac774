/*
 * Opens UserDetailsActivity for an app-scheme link under the user authority, using the link's last
 * path segment as the user id, and reports whether it did.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.utils.ContextUtils;

/**
 * Opens another user's profile for links "user/&lt;userId&gt;" (tag links are "/user/&lt;userId&gt;").
 */
public class UserUriHandler implements UriHandler {

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && DeepLinkUtils.AUTHORITY_USER.equalsIgnoreCase(uri.getAuthority())) {
            // For user/42 this is 42, and for user/a/b it is b. With no path it is null, and the
            // check below makes the handler decline.
            String userId = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(userId)) {
                Intent intent = new Intent(context, UserDetailsActivity.class);
                intent.putExtra(UserDetailsActivity.USER_ID_KEY, userId);
                ContextUtils.startActivity(context, intent, options);
                rv = true;
            }
        }
        return rv;
    }
}
