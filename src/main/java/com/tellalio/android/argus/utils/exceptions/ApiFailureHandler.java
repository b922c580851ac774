package com.tellalio.android.argus.utils.exceptions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;

/**
 * Common interface for handling an exception occurred while sending an API request. The handler might handle the exception differently, just show a toast, show a dialog box with a "Try again" button etc.
 */
public interface ApiFailureHandler {

    /**
     * Handle an exception occurred while sending an API request.
     * @param fragmentActivity
     *         an activity should be used to show UI element e.g. dialog, toast etc.
     * @param request
     *         API request caused an exception. It is up to handlers how to use this object. Can be null.
     * @param exception
     *         occurred during send request.
     * @param tryAgainCallback
     *         Callback will be executed when a "Try again" button is clicked. Can be null.
     * @return <b>true</b> if an exception was handled, <b>false</b> otherwise.
     */
    boolean handleException(@NonNull FragmentActivity fragmentActivity, @Nullable APIRequest request,
                            @Nullable APIException exception, @Nullable Runnable tryAgainCallback);
}
