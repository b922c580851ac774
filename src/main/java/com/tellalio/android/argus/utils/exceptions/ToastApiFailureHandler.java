/*
 * Last-resort handler that reports a failed API request as a short error toast.
 */
package com.tellalio.android.argus.utils.exceptions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.ToastUtils;

/**
 * Shows a toast displaying the exception occurred while sending an API request.
 */
public class ToastApiFailureHandler implements ApiFailureHandler {
    @Override
    public boolean handleException(@NonNull FragmentActivity fragmentActivity, @Nullable APIRequest request,
                                   @Nullable APIException exception, @Nullable Runnable tryAgainCallback) {
        // A finishing activity gets no toast, yet the method still returns true.
        if (ContextUtils.isNotFinishing(fragmentActivity)) {
            CharSequence errorMessage = ExceptionUtils.getExceptionMessage(fragmentActivity, exception);
            ToastUtils.makeErrorToast(fragmentActivity, errorMessage, Toast.LENGTH_SHORT)
                    .show();
        }
        // Returning true in every case ends the search in ExceptionHandlerResolver, so any handler
        // listed after this one would never run.
        return true;
    }
}
