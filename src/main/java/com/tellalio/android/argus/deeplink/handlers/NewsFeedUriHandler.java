/*
 * Routes app-scheme "newsfeed" links. With no path segments, it opens the main screen on the news
 * feed tab. Otherwise the first segment is an item id whose underscore-separated second and third
 * parts are the check-in and user ids. The type and subtype are read from the URI fragment as if
 * it were a query string. The link can open a check-in detail screen, a comments screen, both or
 * neither, and it returns false when neither opens.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.LikesAndCommentsDetailsActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.utils.ContextUtils;

import java.util.List;

public class NewsFeedUriHandler implements UriHandler {

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && "newsfeed".equalsIgnoreCase(uri.getAuthority())) {
            final List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() > 0) {
                final String newsFeedId = pathSegments.get(0);
                final String fragment = uri.getFragment();
                // Wrapping the fragment as the encoded query of a temporary Uri lets
                // getQueryParameter parse "#type=run&subtype=x". A null fragment gives no
                // parameters, so type and subtype stay null.
                final Uri tmpUri = new Uri.Builder().authority("newsfeed").encodedQuery(fragment).build();
                final String type = tmpUri.getQueryParameter("type");
                final String subtype = tmpUri.getQueryParameter("subtype");

                String checkInId = null;
                String userId = null;

                // Example: "n_123_42" gives check-in id "123" and user id "42". Any other number
                // of parts leaves both ids null.
                final String[] splitNewsFeedId = newsFeedId.split("[_]");
                if (splitNewsFeedId.length == 3) {
                    userId = splitNewsFeedId[2];
                    checkInId = splitNewsFeedId[1];
                }

                // Needs a check-in id and a type, and the "drink" type never opens the detail
                // screen.
                if (checkInId != null && type != null && !type.equals("drink")) {
                    CheckinDetailActivity.start(context, type, subtype, checkInId, userId, options);
                    rv = true;
                }

                // Example: "/n_123_42/comments#type=run" starts the detail screen and then the
                // comments screen, which receives the whole item id. The comments check does not
                // depend on the detail check.
                if (pathSegments.size() > 1 && pathSegments.get(1).equals("comments")) {
                    LikesAndCommentsDetailsActivity.startFromEndPoint(EndPointType.NEWS_FEED, newsFeedId, type, subtype, userId, context, options);
                    rv = true;
                }
            }else {
                // No news feed item in the path, so we open the news feed tab
                final Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("active tab", "news feed");
                ContextUtils.startActivity(context, intent, options);
                rv = true;
            }
        }
        return rv;
    }
}
