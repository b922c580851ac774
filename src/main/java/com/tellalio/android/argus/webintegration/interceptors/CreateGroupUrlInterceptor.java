/*
 * Reports the page for creating a group.
 */
package com.tellalio.android.argus.webintegration.interceptors;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Consumer;

/**
 * The create-a-group page: "/groups/create" (or "/groups/new").
 */
public class CreateGroupUrlInterceptor extends BaseUrlInterceptor {

    public CreateGroupUrlInterceptor(@NonNull Consumer<Boolean> onPageAppeared) {
        super(onPageAppeared);
    }

    @Override
    protected boolean matches(@NonNull Uri uri) {
        // Both "/group/" and "/groups/" are accepted, followed by exactly create or new;
        // "/groups/create/x" does not match.
        return getPath(uri).matches("/groups?/(create|new)");
    }
}
