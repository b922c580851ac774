/*
 * Routes app-scheme newsfeed links. With no path, the launcher activity is reset to its news feed
 * tab. Otherwise the first path segment is read as a news feed id, and type and subtype come from
 * the URI fragment. The check-in details screen, the likes-and-comments screen or both are then
 * started, so a single link can open two screens.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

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
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.main_menu.LaunchHelper;
import com.tellalio.android.argus.utils.ContextUtils;

import java.util.List;

public class NewsFeedUriHandler implements UriHandler {
    /**
     * Invoked for news feed links.
     */
    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && "newsfeed".equalsIgnoreCase(uri.getAuthority())) {
            //Basically we're trying to get newsfeed id
            List<String> pathSegments = uri.getPathSegments();
            if(pathSegments.size() > 0) {
                String newsFeeId = pathSegments.get(0);
                String fragment = uri.getFragment();
                //We assume that fragment contains query parameters
                //Basically we extract query parameters from the fragment and create artifical uri object with query
                //to extract request type and subtype
                Uri tmpUri = new Uri.Builder()
                        .authority("newsfeed")
                        .encodedQuery(fragment)
                        .build();
                String type = tmpUri.getQueryParameter("type");
                String subtype = tmpUri.getQueryParameter("subtype");
                String checkInId = null;
                String userId = null;
                // Only an id with exactly three underscore-separated parts is used: feed_12_34
                // gives check-in 12 and user 34, and any other shape leaves both null.
                String[] newsFeedParams = newsFeeId.split("[_]");
                if(newsFeedParams.length == 3) {
                    userId = newsFeedParams[2];
                    checkInId = newsFeedParams[1];
                }
                // The check-in id and type must both be present, and the type must not be drink,
                // for the details screen to open.
                if(checkInId != null && type != null)
                if (!type.equals("drink")) {
                    CheckinDetailActivity.start(context, type, subtype, checkInId, userId, options);
                    rv = true;
                }
                // This is checked independently, so …/feed_12_34/comments opens the details and
                // then the comments; if neither starts, the method returns false.
                if(pathSegments.size() > 1 && pathSegments.get(1).equals("comments")) {
                    LikesAndCommentsDetailsActivity.startFromEndPoint(EndPointType.NEWS_FEED, newsFeeId, type, subtype, userId, context, options);
                    rv = true;
                }
            } else {
                Intent intent = new Intent(context, LaunchHelper.getLauncherClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("active tab", "news feed");
                ContextUtils.startActivity(context, intent, options);
                rv = true;
            }
        }
        return rv;
    }
}
