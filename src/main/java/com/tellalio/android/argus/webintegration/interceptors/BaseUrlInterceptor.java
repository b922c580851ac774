package com.tellalio.android.argus.webintegration.interceptors;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tellalio.android.argus.utils.Consumer;

/**
 * Watches the urls a web integration page visits and reports (with true) each time a url of its
 * page type appears.
 */
public abstract class BaseUrlInterceptor {

    private final Consumer<Boolean> onPageAppeared;

    protected BaseUrlInterceptor(@NonNull Consumer<Boolean> onPageAppeared) {
        this.onPageAppeared = onPageAppeared;
    }

    public void interceptUrl(String url) {
        // Null or empty urls are skipped, and the consumer is only ever given true.
        if (!TextUtils.isEmpty(url) && matches(Uri.parse(url))) {
            onPageAppeared.consume(true);
        }
    }

    /**
     * @return The url's path without a trailing slash, never null.
     */
    protected static String getPath(@NonNull Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            path = "";
        }
        // A length above 1 keeps the root "/". For example, "/groups//" becomes "/groups", and ""
        // stays "".
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    protected abstract boolean matches(@NonNull Uri uri);
}
