/*
 * Runs in-app subscription purchases through BillingProcessor, reports each purchase step as a
 * Facebook app event, and uploads the resulting receipt to the server. init sets up the product
 * list, billing processor and event logger. Once billing reports ready, subscription details are
 * fetched, and purchaseProduct uses them to record price and currency before starting a
 * subscription. A completed purchase stores the receipt and product id; updateReceiptToServer
 * saves it as pending, then uploads it for a logged-in user or asks for a login. Success and
 * failure both restart the host activity, unless release has already cleared it.
 */
package com.tellalio.android.argus.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UpdateReceipt;
import com.tellalio.android.argus.api.model.WorkoutPlanUpdateSubscribedReceiptModel;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanUpdateSubscribedReceiptRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.post_premium_purchase.PostPremiumActivity;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.premium.PremiumReceiptUploader;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PaymentManager implements BillingProcessor.IBillingHandler{
    private static final String LOG_TAG = "PaymentManager";

    /**
     * Result code that onActivityResult treats as a request to upload the stored receipt instead
     * of passing the result to billing.
     */
    private static final int RESULT_CODE = 1002;

    private static final String IHR = "ihr";

    /**
     * Subscription ids to query, filled once by setupProducts.
     */
    private ArrayList<String> mProducts = new ArrayList<String>();
    /**
     * Listing details for mProducts; null until billing initializes while online, and
     * purchaseProduct does nothing until then.
     */
    private List<SkuDetails> skuDetails;

    @Nullable
    private BillingProcessor mBillingProcessor;

    /**
     * Receipt and product id of the last purchase, kept for updateReceiptToServer.
     */
    private String purchaseReceipt = "";
    private String subscriptionPeriod = "";
    /**
     * Price text and currency of the product last matched in purchaseProduct, reused in the
     * purchase events; empty until a match is found.
     */
    private String mInAppPrice = "";
    private String mInAppCurrency = "";

    private static final String RECEIPT_TYPE = "com.fitnessbuddy.premium";

    /**
     * Assigned only in init under the IHR name check, so it can be null; the dialog code checks
     * for that.
     */
    private SharedPreferences prefs;

    //Facebook events names
    private static final String FACEBOOK_EVENT_PURCHASE_INITIATED = "AA_storekitmanager-purchase-initiated";
    private static final String FACEBOOK_EVENT_PURCHASE_COMPLETE = "AA_storekitmanager-purchase-complete";
    private static final String FACEBOOK_EVENT_PURCHASE_RESTORE = "AA_storekitmanager-purchase-restore";
    private static final String FACEBOOK_EVENT_ADDTOCART = "Add to Cart";
    private static final String FACEBOOK_EVENT_PURCHASES = "Purchases";

    //Parameters for sending facebook events
    private static final String PRODUCT_ID = "productId";
    private static final String PRODUCT_REVENUE = "revenue";
    private static final String PRODUCT_CURRENCY = "currency";

    private static final String PRICE = "Price";
    private static final String DESCRIPTION = "Description";
    private static final String CURRENCY = "Currency";

    private AppEventsLogger mEventsLogger;
    private Activity activity;

    public PaymentManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must run before purchaseProduct or any billing callback, which use the processor and event
     * logger created here.
     */
    public void init() {
        setupProducts();
        mBillingProcessor = new BillingProcessor(activity, "YOUR_BILLING_LICENSE_KEY", this);
        mEventsLogger = AppEventsLogger.newLogger(activity);

        String app_name = "argus";
        if(app_name.toLowerCase().startsWith(IHR)) {                                             //IHR
            prefs = activity.getSharedPreferences("IHR_Preferences", Context.MODE_PRIVATE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: resultCode 1002 uploads the receipt; any other code goes to the billing
        // processor, and a result it does not handle is only logged.
        if (resultCode == RESULT_CODE) {
            updateReceiptToServer();
        } else if (mBillingProcessor != null && !mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            Log.e("unable to handle");
        }
    }

    private void updateReceiptToServer() {
        // The duration is derived from the product id stored as subscriptionPeriod.
        long subscriptionDuration = PremiumReceiptUploader.getDuration(subscriptionPeriod);
        UpdateReceipt updateReceipt = new UpdateReceipt(subscriptionDuration, RECEIPT_TYPE, subscriptionPeriod, purchaseReceipt);
        // Saved as pending before the upload, so the receipt is kept if the upload never succeeds;
        // onPremiumBuySuccess clears it.
        PremiumPurchaseActivity.setPendingReceipt(activity, updateReceipt.toString());

        if (SessionController.isUserLoggedIn()) {
                    API.getInstance().asyncCallRequest(new WorkoutPlanUpdateSubscribedReceiptRequest(updateReceipt.toString()), new API.OnAPIAsyncResponse<WorkoutPlanUpdateSubscribedReceiptModel>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<WorkoutPlanUpdateSubscribedReceiptModel> request, WorkoutPlanUpdateSubscribedReceiptModel response) {
                            onPremiumBuySuccess();
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<WorkoutPlanUpdateSubscribedReceiptModel> request, APIException e) {
                            onReciptUploadFailure(e);
                        }
                    });


            return;
        }
            // Not logged in: the receipt stays pending and the user is asked to log in.
            showAuthenticateDialog();
    }

    private void showAuthenticateDialog() {
        // Not cancelable, so the only way out is the button that starts authentication; the
        // activation flag is stored only when prefs were opened.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.purchase_activate_title)
                .setMessage(R.string.purchase_activate_text)
                .setPositiveButton(R.string.purchase_activate_button_title, (dialog1, which) -> {
                    if (prefs != null) {
                        prefs.edit().putBoolean("mActivateAccount", true).apply();
                    }
                    AuthenticationActivity.start(activity, AuthenticationActivity.Params.SHOW_OVERLAY);
                }).create();
        dialog.show();
    }

    private void onReciptUploadFailure(APIException e) {
        // Errors while logging or showing the dialog are caught so the activity restart below
        // still runs.
        try {
            Log.e(LOG_TAG, "onAPIRequestFailure while using WorkoutPlanUpdateSubscribedReceiptRequest : ", e);
            DialogUtils.showAlertDialog(activity.getString(R.string.errorTitle),
                    activity.getString(R.string.errorMessage), activity);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Exception inside updateReceiptToServer : onAPIRequestFailure ", ex);
        }

        restartActivity();
    }

    private void onPremiumBuySuccess() {
        try {

            // The upload succeeded, so the pending receipt is cleared before premium status is
            // checked again for the current session.
            PremiumPurchaseActivity.setPendingReceipt(activity, null);
            PremiumStatusHandler premiumStatusHandler = new PremiumStatusHandler();
            premiumStatusHandler.checkUserStatus(SessionController.getDefaultSession());

            Log.i(LOG_TAG, "Recipt updation done successfully.");

        } catch (Exception e) {
            Log.e(LOG_TAG, "Exception in handling onAPIRequestSuccess - updateReceiptToServer ", e);
        }

        String app_name = "argus";
        if(app_name.toLowerCase().startsWith(IHR.toLowerCase())){
            Intent postPremiumIntent = new Intent(activity, PostPremiumActivity.class);
            activity.startActivity(postPremiumIntent);
        }

        restartActivity();
    }

    /**
     * When user clicks Purchase button this function calls
     * Sends events to facebook
     * @param productCode id of the subscription to buy, or null to open the purchase screen
     */
    public void purchaseProduct(String productCode) {
        // Null opens the purchase screen instead of buying.
        if (productCode == null) {
            PremiumPurchaseActivity.start(activity);
            return;
        }

        // An empty id, or details not yet loaded, does nothing.
        if (productCode.length() == 0 || skuDetails == null) {
            return;
        }

        // Case-insensitive match against the loaded details; on a match, price and currency are
        // kept for the events. With no match they keep their earlier values.
        for (int i = 0; i < skuDetails.size(); i++) {
            if (productCode
                    .equalsIgnoreCase(skuDetails.get(i).productId)) {
                mInAppPrice = skuDetails.get(i).priceText;
                mInAppCurrency = skuDetails.get(i).currency;
                //Create a bundle object (parameters)
                Bundle params = new Bundle();
                params.putString(PRODUCT_ID, skuDetails.get(i).productId);
                //log a custom event with given name and params
                mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_INITIATED, params);
                break;
            }
        }

        if (productCode != null) {
            //Create another bundle object
            Bundle params = new Bundle();
            params.putString(PRICE, mInAppPrice);
            params.putString(CURRENCY, mInAppCurrency);
            params.putString(DESCRIPTION,RECEIPT_TYPE);


            mEventsLogger.logEvent(FACEBOOK_EVENT_ADDTOCART, params);

            // Starts the store subscription flow; the outcome arrives through onActivityResult and
            // onProductPurchased.
            mBillingProcessor.subscribe(activity, productCode);
        }
    }

    /**
     * When user purchase successful this function calls
     * Sends events to facebook
     *
     * @param productId id of the purchased product
     * @param details transaction details of the purchase
     */
    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // Receipt data and product id are stored for updateReceiptToServer, which runs at the end.
        purchaseReceipt = details.purchaseInfo.responseData;

        subscriptionPeriod = details.productId;

        //Create a bundle object (parameters)
        Bundle params = new Bundle();
        // Price and currency come from the last purchaseProduct call, not from the transaction.
        params.putString(PRICE, mInAppPrice);
        params.putString(CURRENCY, mInAppCurrency);
        //log a custom event with given name and params
        mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASES, params);

        Bundle storekitParams = new Bundle();
        storekitParams.putString(PRODUCT_CURRENCY, mInAppCurrency);
        storekitParams.putString(PRODUCT_ID, details.productId);
        storekitParams.putString(PRODUCT_REVENUE, mInAppPrice);
        mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_COMPLETE, storekitParams);

        updateReceiptToServer();
    }

    @Override
    public void onPurchaseHistoryRestored() {
        if (mBillingProcessor != null) {
            // Owned items are only logged; nothing about them is stored here.
            for (String sku : mBillingProcessor.listOwnedProducts())
                Log.d(LOG_TAG, "Owned Managed Product: " + sku);
            for (String sku : mBillingProcessor.listOwnedSubscriptions())
                Log.d(LOG_TAG, "Owned Subscription: " + sku);
        }

        //log a custom event with given name
        mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_RESTORE);
    }

    @Override
    public void onBillingError(int i, @Nullable Throwable throwable) {
        Log.e(LOG_TAG, "Failed to initialize billing", throwable);
    }

    @Override
    public void onBillingInitialized() {
        // Details are fetched only when online; offline, skuDetails keeps its earlier value.
        if (InternetReachabilityManager.isOnline()) {
            if (mBillingProcessor != null) {
                skuDetails = mBillingProcessor.getSubscriptionListingDetails(mProducts);
            }
        }
    }

    private void setupProducts() {
        HashMap<String, String> productIdsMap = AZB.GetProductIds();

        // The size check keeps repeated init calls from adding the ids twice.
        if (mProducts.size() == 0) {
            if (productIdsMap != null) {
                // productIds must hold at least two comma-separated ids; the first and second are
                // taken as the monthly and yearly ids, and any after them are ignored.
                String productIds = productIdsMap.get("productIds");
                String[] productIdsArray = productIds.split(",");
                String monthlySubscriptionProductID = productIdsArray[0];
                String yearlySubscriptionProductID = productIdsArray[1];

                mProducts.add(monthlySubscriptionProductID);
                mProducts.add(yearlySubscriptionProductID);

            } else {
                // Fixed fallback ids, used when no remote id map exists.
                mProducts.add("com.fitnessbuddy.premium.argus.1m.10usd.trial.7d");
                mProducts.add("com.fitnessbuddy.premium.argus.1y.30usd.trial.7d");
            }
        }
    }

    public void release() {
        // Clearing the activity makes a later restartActivity return early.
        activity = null;
        mBillingProcessor.release();
    }

    private void restartActivity() {
        if (activity == null) {
            return;
        }

        // Finishes and relaunches with the same intent, with both transitions set to 0 so the
        // restart shows no animation.
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(activity.getIntent());
        activity.overridePendingTransition(0, 0);
    }
}
