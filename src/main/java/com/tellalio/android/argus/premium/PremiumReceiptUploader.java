/*
 * Sends a completed subscription receipt to the server and records it locally as pending until the
 * server accepts it. updateReceiptToServer derives the duration through getDuration and wraps it
 * with the receipt in an UpdateReceipt. For a logged-in user it posts that receipt asynchronously
 * and reports the outcome through PremiumCallbackInterface; a logged-out user is asked to sign in
 * instead. The context passed in must be an Activity, because each branch casts it.
 */
package com.tellalio.android.argus.premium;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UpdateReceipt;
import com.tellalio.android.argus.api.model.WorkoutPlanUpdateSubscribedReceiptModel;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanUpdateSubscribedReceiptRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uploads purchase receipts to the server.
 */
public class PremiumReceiptUploader {
    private static final String LOG_TAG = PremiumReceiptUploader.class
            .getSimpleName();

    /**
     * Seconds in one day; multiplied by the day counts below to give durations in seconds.
     */
    private static final Long DURATION = 86400L;

    private static final int MONTHLY_PERIOD = 31;
    private static int YEARLY_PERIOD = 365;
    private static final String RECEIPT_TYPE = "com.fitnessbuddy.premium";
    private static String PRODUCTIDS = "productIds";
    private static String IHR = "ihr";

    public static SharedPreferences prefs;

    /**
     * Neither callback is invoked when the user is logged out, so the calling screen stays open
     * behind the sign-in dialog.
     */
    public static void updateReceiptToServer(Context context, String subscriptionPeriod, String purchaseReceipt, PremiumCallbackInterface callbackInterface) {
        final long duration = getDuration(subscriptionPeriod);
        final UpdateReceipt updateReceipt = new UpdateReceipt(duration,
                RECEIPT_TYPE, subscriptionPeriod, purchaseReceipt);

        // Stored before any network call and cleared only in the success path below, so a failed
        // upload or a logged-out user leaves it set.
        PremiumPurchaseActivity.setPendingReceipt(context, updateReceipt.toString());
        if (SessionController.isUserLoggedIn()) {
            final API.OnAPIAsyncResponse<WorkoutPlanUpdateSubscribedReceiptModel> receiptResponse =
                    new API.OnAPIAsyncResponse<WorkoutPlanUpdateSubscribedReceiptModel>() {

                @Override
                public void onAPIRequestSuccess(final APIRequest<WorkoutPlanUpdateSubscribedReceiptModel> request,
                                                WorkoutPlanUpdateSubscribedReceiptModel updateReceiptResponse) {
                    try {
                        // The Activity cast sits inside the try, so a context that is not an
                        // Activity is only logged and the success callback still runs.
                        if(ContextUtils.isNotFinishing((Activity) context)){
                            PremiumPurchaseActivity.setPendingReceipt(context, null);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception in handling onAPIRequestSuccess - updateReceiptToServer ", e);
                    }
                    // Runs whether or not the pending receipt was cleared.
                    callbackInterface.success();
                }

                @Override
                public void onAPIRequestFailure(APIRequest<WorkoutPlanUpdateSubscribedReceiptModel> request,
                                                APIException exception) {
                    try {
                        if(ContextUtils.isNotFinishing((Activity) context)){
                            Log.e(LOG_TAG,
                                    "onAPIRequestFailure while using WorkoutPlanUpdateSubscribedReceiptRequest : ",
                                    exception);
                            // The error dialog appears only while the activity is still alive; the
                            // failure callback below runs in every case.
                            DialogUtils.showAlertDialog(context.getString(R.string.errorTitle), context.getString(R.string.errorMessage), context);
                        }
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exception inside updateReceiptToServer : onAPIRequestFailure ", e);
                    }
                    callbackInterface.failure();
                }
            };
            API.getInstance().asyncCallRequest(
                    new WorkoutPlanUpdateSubscribedReceiptRequest(updateReceipt
                            .toString()), receiptResponse);
        } else {
            if(!ContextUtils.isGoneOrFinishing((Activity) context)) {
                // Not cancelable, so the dialog stays until its sign-in button is pressed, which
                // opens the authentication screen as an overlay.
                AlertDialog alertDialog = new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(R.string.purchase_activate_title)
                        .setMessage(R.string.purchase_activate_text)
                        .setPositiveButton(R.string.purchase_activate_button_title,
                                (DialogInterface dialog, int which) -> {
                                    if ("argus".toLowerCase().startsWith(IHR.toLowerCase())) {
                                        prefs = context.getSharedPreferences("IHR_Preferences", 0);
                                        prefs.edit().putBoolean("mActivateAccount", true).apply();
                                    }
                                    AuthenticationActivity.start(context, AuthenticationActivity.Params.SHOW_OVERLAY);
                                })
                        .create();
                alertDialog.show();
            }
        }
    }

    /**
     * Maps a purchased product id to a duration in seconds by case-insensitive prefix match. The
     * first configured id gives 31 days, the second gives 365 days, and anything else gives 0.
     * Example: "com.fitnessbuddy.premium.argus.1y.30usd.trial.7d.x" misses the monthly prefix,
     * matches the yearly one and returns 86400 × 365 = 31,536,000.
     */
    public static long getDuration(String subscriptionPeriod) {
        ArrayList<String> mProducts = new ArrayList<>();
        HashMap<String, String> productId = AZB.GetProductIds();

        if (productId != null) {
            // The productIds entry must hold at least two comma-separated ids. The first is
            // treated as monthly and the second as yearly, and any further ids are ignored.
            String s[] = productId.get(PRODUCTIDS).split(",");
            mProducts.add(s[0]);
            mProducts.add(s[1]);
        } else {
            // Fallback ids, used when AZB supplies no map.
            mProducts.add("com.fitnessbuddy.premium.argus.1m.10usd.trial.7d");
            mProducts.add("com.fitnessbuddy.premium.argus.1y.30usd.trial.7d");
        }
        return subscriptionPeriod.toLowerCase().startsWith(
                mProducts.get(0).toLowerCase()) ? DURATION * MONTHLY_PERIOD
                : subscriptionPeriod.toLowerCase().startsWith(
                mProducts.get(1).toLowerCase()) ? DURATION
                * YEARLY_PERIOD : 0;
    }
}
