/*
 * Lets an async API result reach a callback without keeping that callback alive, when the callback
 * opts in through OnAPIAsyncResponseWeak. wrapIfNeeded wraps such callbacks in a WeakReference
 * holder and returns all others unchanged. On success or failure the wrapper resolves the
 * reference. If the callback has already been collected, the result goes to a no-op that only
 * logs.
 */
package com.tellalio.android.argus.api;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.utils.Log;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

/**
 * Wraps callback - enforces low coupling between callback removal and async request firing. If the
 * callback implements {@link API.OnAPIAsyncResponseWeak} interface, it's weak-referenced.
 *
 * @param <T> callback response type.
 */
class OnAsyncCallResponseWrapper<T> implements API.OnAPIAsyncResponse<T> {
    private static final String LOG_TAG = OnAsyncCallResponseWrapper.class.getSimpleName();

    /**
     * Fallback for one wrapper instance, used once the referent is cleared; it logs at info level
     * and drops the result.
     */
    private final API.OnAPIAsyncResponse<T> DO_NOTHING_CALLBACK = new API.OnAPIAsyncResponse<T>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<T> request, final T response) {
            Log.i(LOG_TAG, "Detected API request success, but callback has been dereferenced already and response is lost.");
        }

        @Override
        public void onAPIRequestFailure(APIRequest<T> request, final APIException exception) {
            Log.i(LOG_TAG, "Detected API request failure, but callback has been dereferenced already and response is lost.");
        }
    };

    @NonNull
    public static <T> API.OnAPIAsyncResponse<T> wrapIfNeeded(@NonNull final API.OnAPIAsyncResponse<T> callback) {
        Assert.assertNotNull("callback", callback);

        // Only callbacks marked weak are wrapped, so ordinary callbacks stay strongly held by
        // whoever keeps the returned object.
        if (callback instanceof API.OnAPIAsyncResponseWeak) {
            final API.OnAPIAsyncResponseWeak<T> weakCallback = (API.OnAPIAsyncResponseWeak<T>) callback;
            return new OnAsyncCallResponseWrapper<T>(weakCallback);
        } else {
            return callback;
        }
    }

    /**
     * This is the only reference the wrapper keeps, so the caller must hold its own strong
     * reference for the result to be delivered.
     */
    private final WeakReference<API.OnAPIAsyncResponseWeak<T>> weakCallback;

    private OnAsyncCallResponseWrapper(@NonNull final API.OnAPIAsyncResponseWeak<T> callback) {
        Assert.assertNotNull(callback);

        this.weakCallback = new WeakReference<API.OnAPIAsyncResponseWeak<T>>(callback);
    }

    @Override
    public void onAPIRequestFailure(APIRequest<T> request, final APIException exception) {
        final API.OnAPIAsyncResponse<T> callback = tryUnwrap();
        callback.onAPIRequestFailure(request, exception);
    }

    @Override
    public void onAPIRequestSuccess(APIRequest<T> request, final T response) {
        final API.OnAPIAsyncResponse<T> callback = tryUnwrap();
        callback.onAPIRequestSuccess(request, response);
    }

    @NonNull
    private API.OnAPIAsyncResponse<T> tryUnwrap() {
        // get() is called once and its result kept in a local, so the callback cannot be collected
        // between the null check and the dispatch.
        API.OnAPIAsyncResponse<T> callback = weakCallback.get();
        if (callback == null) {
            callback = DO_NOTHING_CALLBACK;
        }

        return callback;
    }

}
