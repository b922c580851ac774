/*
 * Reports the challenges list page.
 */
package com.tellalio.android.argus.webintegration.interceptors;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Consumer;

/**
 * The challenges list page: "/challenges".
 */
public class ChallengesListUrlInterceptor extends BaseUrlInterceptor {

    public ChallengesListUrlInterceptor(@NonNull Consumer<Boolean> onPageAppeared) {
        super(onPageAppeared);
    }

    @Override
    protected boolean matches(@NonNull Uri uri) {
        // String.matches must cover the whole path, so "/challenges/7" does not match.
        // "/challenges/" does match, because getPath trims the slash.
        return getPath(uri).matches("/challenges");
    }
}
