package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One deep link handler of ParseDeepLinkActivity. Handlers are tried in registration order; the
 * first that returns true has handled the uri.
 */
public interface UriHandler {

    /**
     * @param context Context used to start the target screen.
     * @param uri Absolute uri to handle.
     * @param options Activity options (animations) for the started screen, may be null.
     * @return True if this handler has taken the uri.
     */
    boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options);
}
