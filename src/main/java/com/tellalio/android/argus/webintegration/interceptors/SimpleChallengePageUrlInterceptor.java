/*
 * Reports one challenge's page, with a single id segment.
 */
package com.tellalio.android.argus.webintegration.interceptors;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Consumer;

/**
 * One challenge's page: "/challenge/&lt;id&gt;" (or "/challenges/&lt;id&gt;").
 */
public class SimpleChallengePageUrlInterceptor extends BaseUrlInterceptor {

    public SimpleChallengePageUrlInterceptor(@NonNull Consumer<Boolean> onPageAppeared) {
        super(onPageAppeared);
    }

    @Override
    protected boolean matches(@NonNull Uri uri) {
        // The lookahead leaves out only "new". Invite urls have an extra segment, so they fail the
        // pattern's single [^/]+ segment.
        return getPath(uri).matches("/challenges?/(?!new$)[^/]+");
    }
}
