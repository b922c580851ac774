/*
 * Reports the pending group invitations page and any page below it.
 */
package com.tellalio.android.argus.webintegration.interceptors;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Consumer;

/**
 * The pending group invitations page: "/groups/pending".
 */
public class PendingGroupsPageUrlInterceptor extends BaseUrlInterceptor {

    public PendingGroupsPageUrlInterceptor(@NonNull Consumer<Boolean> onPageAppeared) {
        super(onPageAppeared);
    }

    @Override
    protected boolean matches(@NonNull Uri uri) {
        // Only the plural "/groups" prefix counts here. GroupPageUrlInterceptor excludes this same
        // path, so the two never both fire.
        return getPath(uri).matches("/groups/pending(/.*)?");
    }
}
