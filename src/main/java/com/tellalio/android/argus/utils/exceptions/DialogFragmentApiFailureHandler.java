/*
 * Offers the user a retry dialog for a failed API request when a retry callback is available.
 * handleException builds the message through ExceptionUtils, wires two click listeners into a
 * NetworkProblemFragmentDialog and shows it. Returning false lets ExceptionHandlerResolver move on
 * to the next handler, which is the toast handler. The try-again listener runs the callback on the
 * UI thread, while the cancel listener dismisses the dialog and finishes the activity.
 */
package com.tellalio.android.argus.utils.exceptions;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.newsfeed.NetworkProblemFragmentDialog;
import com.tellalio.android.argus.utils.ContextUtils;

/**
 * Handles exception occurred while an API request and shows it to the user with {@link NetworkProblemFragmentDialog}.
 */
public class DialogFragmentApiFailureHandler implements ApiFailureHandler{

    @Override
    public boolean handleException(@NonNull FragmentActivity fragmentActivity, @NonNull APIRequest request,
                                   @NonNull APIException exception, @Nullable Runnable tryAgainCallback) {
        boolean result = false;

        // All three checks must pass: without a callback a retry button would do nothing, and a
        // finishing activity or a missing fragment manager cannot host the dialog. When any check
        // fails the method returns false so another handler can take over.
        if (tryAgainCallback != null
                && ContextUtils.isNotFinishing(fragmentActivity)
                && fragmentActivity.getSupportFragmentManager() != null) {
            CharSequence errorMessage = ExceptionUtils.getExceptionMessage(fragmentActivity, exception);
            // The activity goes to both listeners so one can post the retry to the UI thread and
            // the other can close the screen.
            NetworkProblemFragmentDialog problemFragmentDialog = NetworkProblemFragmentDialog
                    .create(errorMessage, new TryAgainListener(fragmentActivity, tryAgainCallback), new CancelListener(fragmentActivity));

            problemFragmentDialog.show(fragmentActivity);

            result = true;
        }

        return result;
    }


    /**
     * Call a callback when the "Try again" button is clicked.
     */
    private static class TryAgainListener implements DialogInterface.OnClickListener {

        private FragmentActivity mFragmentActivity;
        private Runnable mRunnable;

        public TryAgainListener(FragmentActivity fragmentActivity, Runnable runnable) {
            mFragmentActivity = fragmentActivity;
            mRunnable = runnable;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // runOnUiThread runs the callback at once when already on the UI thread, otherwise it
            // posts it there.
            if (mFragmentActivity != null) {
                mFragmentActivity.runOnUiThread(mRunnable);
            }
        }
    }

    /**
     * Cancel the {@link NetworkProblemFragmentDialog} and close parent activity if need.
     */
    private static class CancelListener implements DialogInterface.OnClickListener {

        private FragmentActivity mActivity;

        public CancelListener(FragmentActivity activity) {
            mActivity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (mActivity != null) {
                // Cancelling closes the whole activity, not just the dialog, so the user leaves
                // the screen whose request failed.
                mActivity.finish();
            }
        }
    }
}
