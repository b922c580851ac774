package com.tellalio.android.argus.utils.exceptions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolve handlers for API exceptions.
 */
public class ExceptionHandlerResolver {

    /**
     * Immutable list of handlers
     */
    private static final List<ApiFailureHandler> EXCEPTION_HANDLERS;
    static {
        // Order matters: the dialog handler is tried first, and the toast handler always returns
        // true, so it must stay last or later handlers never run.
        List<ApiFailureHandler> handlers = new ArrayList<>();
        handlers.add(new DialogFragmentApiFailureHandler());
        handlers.add(new ToastApiFailureHandler());
        EXCEPTION_HANDLERS = Collections.unmodifiableList(handlers);
    }

    /**
     * Resolve a suitable handler for an exception occurred while sending API request to the server. It goes through all available handlers and
     * checks if the handler can handle this exception, if it is - exception handled.
     *
     * @param fragmentActivity
     *          common {@link FragmentActivity}, something can be shown with.
     * @param request
     *          request caused an exception.
     * @param exception
     *          occurred during sending {@code request}.
     * @param tryAgainCallback
     *          a callback, can be null, {@code request} should be sent again if the user click "Try again" button.
     */
    public static void resolveApiFailure(@NonNull FragmentActivity fragmentActivity, @Nullable APIRequest request,
                                         @Nullable APIException exception, @Nullable Runnable tryAgainCallback) {
        // Stops at the first handler that returns true. If none does, the failure is silently
        // ignored.
        for (ApiFailureHandler handler: EXCEPTION_HANDLERS) {
            if (handler.handleException(fragmentActivity, request, exception, tryAgainCallback)) {
                break;
            }
        }
    }
}
