/*
 * Reports one group's page, keyed by a single id segment.
 */
package com.tellalio.android.argus.webintegration.interceptors;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Consumer;

/**
 * One group's page: "/group/&lt;id&gt;" or "/groups/&lt;id&gt;".
 */
public class GroupPageUrlInterceptor extends BaseUrlInterceptor {

    public GroupPageUrlInterceptor(@NonNull Consumer<Boolean> onPageAppeared) {
        super(onPageAppeared);
    }

    @Override
    protected boolean matches(@NonNull Uri uri) {
        // The lookahead keeps the pending, create and new pages out, which have their own
        // patterns. It excludes them only as whole segments, so an id such as "newbie" still
        // matches.
        return getPath(uri).matches("/groups?/(?!pending$|create$|new$)[^/]+");
    }
}
