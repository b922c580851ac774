/*
 * Fetches a check-in's fragment property by building a CheckInFragmentRequest from the check-in's
 * id, the target class and the url, and handing it to the shared API instance, either blocking for
 * the result or with a listener. Every load path needs a non-null id first. Without one, no
 * request is made and the caller gets null, either as the return value or as a success callback
 * with null arguments. The cache lookup has no store behind it here and returns null for every
 * input.
 */
package com.tellalio.android.argus.check_ins;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.request.CheckInFragmentRequest;

public class APICheckInsFragmentLoader implements CheckInsFragmentsLoader {

    @Override
    public <T> T loadFragmentPropertyFromCache(@NonNull ICheckIn checkIn, @NonNull Class<T> clazz, @NonNull String url) {
        // No cache is kept, so callers that try this first always have to go on to one of the
        // loading methods.
        return null;
    }

    @Override
    public <T> T loadFragmentProperty(@NonNull ICheckIn checkIn, @NonNull Class<T> clazz, @NonNull String url) throws APIException {
        // Stays null when the check-in has no id, so to the caller a missing id looks the same as
        // an empty reply.
        T response = null;
        final String id = checkIn.getId();
        if (id != null)
        {
            CheckInFragmentRequest<T> fragmentRequest = new CheckInFragmentRequest<>(id, clazz, url);
            response = API.getInstance().callRequest(fragmentRequest);
        }
        return response;
    }

    @Override
    public <T> void loadFragmentPropertyAsynchronous(@NonNull ICheckIn checkIn, @NonNull Class<T> clazz, @NonNull String url, API.OnAPIAsyncResponse<T> listener) {
        final String id = checkIn.getId();
        if (id != null) {
            CheckInFragmentRequest<T> fragmentRequest = new CheckInFragmentRequest<>(id, clazz, url);
            API.getInstance().asyncCallRequest(fragmentRequest, listener);
        } else if (listener != null) {
            // With no id, the listener is called straight away on the caller's thread with a null
            // result, so it is not left waiting for a reply that never comes.
            listener.onAPIRequestSuccess(null, null);
        }
    }

    /**
     * When the id is null and a listener is given, handler must be non-null, because post is
     * called on it.
     */
    @Override
    public <T> void loadFragmentPropertyAsynchronous(@NonNull ICheckIn checkIn, @NonNull Class<T> clazz, @NonNull final String url, final API.OnAPIAsyncResponse<T> llistener, Handler handler) {
        final String id = checkIn.getId();
        if (id != null) {
            CheckInFragmentRequest<T> fragmentRequest = new CheckInFragmentRequest<>(id, clazz, url);
            API.getInstance().asyncCallRequest(fragmentRequest, llistener, handler);
        } else if (llistener != null) {
            // The no-id reply is posted to the handler too, so both replies arrive on that
            // handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    llistener.onAPIRequestSuccess(null, null);
                }
            });
        }
    }
}
