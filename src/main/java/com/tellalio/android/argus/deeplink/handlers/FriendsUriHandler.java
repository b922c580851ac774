/*
 * Opens the friends screen for app-scheme links with authority "friends" and path "/find", both
 * compared ignoring case. Whether the newly retrieved logged-in profile needs social setup decides
 * the route. If it does, the friends intent is handed to the social settings screen as its
 * destination. Otherwise the friends intent is started directly. Every other link returns false.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.community.FriendsActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.settings.SocialSettingsActivity;
import com.tellalio.android.argus.utils.ContextUtils;

public class FriendsUriHandler implements UriHandler {

    private static final String SLASH_PATH_FIND = "/find";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && "friends".equalsIgnoreCase(uri.getAuthority()) && SLASH_PATH_FIND.equalsIgnoreCase(uri.getPath())) {
            Intent intent = new Intent(context, FriendsActivity.class);

            UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
            // The profile is fetched here on each matching link, and its state alone picks between
            // the two routes.
            if (SocialSettingsActivity.shouldShowSocialSetupActivity(userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED))) {
                SocialSettingsActivity.start(context, intent, options);
            } else {
                ContextUtils.startActivity(context, intent, options);
            }
            // Set on both routes, because either one starts a screen.
            rv = true;
        }
        return rv;
    }
}
