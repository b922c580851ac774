/*
 * Opens a check-in's detail or comments screen from a checkin deep link. When the link has path
 * segments, the first is the check-in id and the fragment carries type and subtype as query-style
 * pairs; a second segment of comments also opens the likes and comments screen. With no path
 * segments, the link is only handled when it carries LaunchedFrom, and type and ids are then read
 * from the query instead.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.LikesAndCommentsDetailsActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;

import java.util.List;

/**
 * A {@link UriHandler} for check-in view URIs.
 *
 */
public class CheckInViewUriHandler implements UriHandler {

	private static String CHECKIN_ID = "CheckinId";
	private static String CHECKIN_USERID = "Checkin_UserId";
	private static String LAUNCHED_FROM = "LaunchedFrom";

	@Override
	public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
		boolean rv = false;
		if(DeepLinkUtils.isAppScheme(uri)) {
			final String authorityPart = uri.getAuthority();
			if("checkin".equalsIgnoreCase(authorityPart)) {
				List<String> pathSegments = uri.getPathSegments();
				//first item in the list is usually the id
				if(pathSegments.size() > 0) {
					String checkInId=pathSegments.get(0);

					String fragment = uri.getFragment();
					// The fragment is set as the query of a scratch Uri so getQueryParameter can
					// parse it; for example, #type=run&subtype=x gives type run and subtype x.
					Uri tmpUri = new Uri.Builder().
							authority("checkin").encodedQuery(fragment).build();
					String type = tmpUri.getQueryParameter("type");
					String subtype = tmpUri.getQueryParameter("subtype");

					// Drink check-ins and links without a type skip the detail screen, but they
					// can still reach the comments screen below.
					if(type!=null && !type.equals("drink")) {
						CheckinDetailActivity.start(context, type, subtype,
								checkInId, null, options);
						rv = true;
					}

					//the second item in the array will let us know wheter we have to
					//go to the comment activity or not.
					if(pathSegments.size() > 1) {
						String commentsStr = pathSegments.get(1);
						if(commentsStr.equals("comments")) {
							// When both conditions hold, the detail screen is started first and
							// the comments screen after it.
							LikesAndCommentsDetailsActivity.startFromEndPoint(EndPointType.CHECK_IN, checkInId, type, subtype, null, context, options);
							rv = true;
						}
					}
				} else {
					if(uri.getQueryParameter(LAUNCHED_FROM)!=null) {
						String type = uri.getQueryParameter("type");
						String checkinid = uri.getQueryParameter(CHECKIN_ID);
						String checkin_userid = uri.getQueryParameter(CHECKIN_USERID);
						if(checkinid !=null && checkinid.length() > 0) {
							// A non-empty CheckinId opens that check-in; otherwise the other
							// overload is called with the user id and two empty strings.
							CheckinDetailActivity.start(type, null, checkinid, checkin_userid);
						} else {
							CheckinDetailActivity.start(type, null, checkin_userid, "", "");
						}
						rv = true;
					}
				}
			}
		}
		return rv;
	}
}
