/*
 * Reports a challenge's invite-friends page, with either the singular or the plural challenge
 * prefix.
 */
package com.tellalio.android.argus.webintegration.interceptors;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Consumer;

/**
 * A challenge's invite-friends page: "/challenge/&lt;id&gt;/invite".
 */
public class ChallengesInviteFriendsUrlInterceptor extends BaseUrlInterceptor {

    public ChallengesInviteFriendsUrlInterceptor(@NonNull Consumer<Boolean> onPageAppeared) {
        super(onPageAppeared);
    }

    @Override
    protected boolean matches(@NonNull Uri uri) {
        // getPath trims trailing slashes first, so "/challenge/7/invite/" matches. Deeper paths
        // after invite also count, and the id must be a single segment.
        return getPath(uri).matches("/challenges?/[^/]+/invite(/.*)?");
    }
}
