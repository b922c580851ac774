/*
 * Opens a check-in's detail screen, its comments screen, or both, from deep links under the
 * checkin authority. With a path, the first segment is the check-in id and the fragment supplies
 * type and subtype. Without a path, a LaunchedFrom query parameter selects the static
 * CheckinDetailActivity.start overloads, which take their ids from the query.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.LikesAndCommentsDetailsActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;

import java.util.List;

/**
 * Deep link scheme handler.
 *
 * Handles deep links with authority "checkin" that open a check in's details
 * or its comments.
 *
 */

public class CheckInViewUriHandler implements UriHandler {


    private static String LAUNCHED_FROM = "LaunchedFrom";
    private static String CHECKIN_ID = "CheckinId";
    private static String CHECKIN_USERID = "Checkin_UserId";


    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && "checkin".equalsIgnoreCase(uri.getAuthority())) {
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() > 0) {
                String checkInId = pathSegments.get(0);
                String fragment = uri.getFragment();
                // The fragment carries the type and subtype as a query string
                Uri.Builder builder = new Uri.Builder();
                // The fragment goes into the query of a throwaway hierarchical URI so
                // getQueryParameter can read it; a fragment of "type=run&subtype=outdoor" gives
                // type run. A missing fragment leaves both values null.
                builder.authority("checkin");
                builder.encodedQuery(fragment);
                Uri tmpUri = builder.build();
                String type = tmpUri.getQueryParameter("type");
                String subtype = tmpUri.getQueryParameter("subtype");

                // The detail screen opens only for a non-null type other than drink; a drink link
                // with a comments segment opens just the comments.
                if ((type != null) && !type.equals("drink")) {
                    CheckinDetailActivity.start(context, type, subtype, checkInId, null, options);
                    rv = true;
                }
                // For a path like /42/comments, id 42 opens the comments screen, possibly on top
                // of the detail screen.
                if (pathSegments.size() > 1) {
                    String commentsPath = pathSegments.get(1);

                    if (commentsPath.equals("comments")) {
                        LikesAndCommentsDetailsActivity.startFromEndPoint(EndPointType.CHECK_IN, checkInId, type, subtype, null, context, options);
                        rv = true;
                    }

                }

            } else {


                // Without path segments the link is handled only when LaunchedFrom is present. A
                // non-empty CheckinId picks the overload that takes the id; otherwise the other
                // overload gets the user id and two empty strings.
                if (uri.getQueryParameter(LAUNCHED_FROM) != null) {
                    String type = uri.getQueryParameter("type");
                    String checkinid = uri.getQueryParameter(CHECKIN_ID);
                    String checkin_userid = uri.getQueryParameter(CHECKIN_USERID);
                    if ((checkinid != null) && checkinid.length() > 0) {
                        CheckinDetailActivity.start(type, null, checkinid, checkin_userid);
                    } else {
                        CheckinDetailActivity.start(type, null, checkin_userid, "", "");
                    }
                    rv = true;
                }
            }
        }
        return rv;
    }
}
