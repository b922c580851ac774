/*
 * Reports the groups list page.
 */
package com.tellalio.android.argus.webintegration.interceptors;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Consumer;

/**
 * The groups list page: "/groups".
 */
public class GroupsPageUrlInterceptor extends BaseUrlInterceptor {

    public GroupsPageUrlInterceptor(@NonNull Consumer<Boolean> onPageAppeared) {
        super(onPageAppeared);
    }

    @Override
    protected boolean matches(@NonNull Uri uri) {
        // The whole path must be "/groups" after trimming; "/group" and "/groups/5" do not match.
        return getPath(uri).matches("/groups");
    }
}
