package com.tellalio.android.argus.webintegration.interceptors;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Consumer;

/**
 * A popup opened by the page; the site marks it in the visited url's fragment ("#popup...").
 */
public class MobilePopupInterceptor extends BaseUrlInterceptor {

    private static final String POPUP = "popup";

    public MobilePopupInterceptor(@NonNull Consumer<Boolean> onPageAppeared) {
        super(onPageAppeared);
    }

    @Override
    protected boolean matches(@NonNull Uri uri) {
        final String fragment = uri.getFragment();
        // This is a case-insensitive prefix test, so "#Popup-share" matches on any path. A url
        // without a fragment never matches.
        return fragment != null && fragment.toLowerCase().startsWith(POPUP);
    }
}
