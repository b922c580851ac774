/*
 * Sells the subscriptions in mProducts, monthly at index 0 and yearly at index 1, through
 * BillingProcessor. onCreate sets up the buttons and the processor. Once BillingHandler hears that
 * billing is ready, it shows the prices and starts any purchase named in the
 * BUY_PRODUCT_IDENTIFIER extra. A completed purchase hands its receipt to PremiumReceiptUploader:
 * on success the activity refreshes the status, sets RESULT_CODE_PURCHASED and closes, and on
 * failure it shows an error and stays open. The static setPendingReceipt and
 * uploadAnyPendingReceipt keep a receipt in this activity's preferences and send it later while a
 * session exists.
 */
package com.tellalio.android.argus.premium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Button;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanUpdateSubscribedReceiptModel;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanUpdateSubscribedReceiptRequest;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.activity.BasePremiumActivity;

import java.util.List;

/**
 * The purchase screen: the monthly and yearly subscriptions through Google Play billing. A bought
 * subscription's receipt goes to the server (v2/assets), which then reports the user as premium.
 * A receipt that could not be uploaded yet stays pending and is uploaded after the next sign-in.
 */
public class PremiumPurchaseActivity extends BasePremiumActivity {

    private static final String LOG_TAG = PremiumPurchaseActivity.class.getSimpleName();

    /** Extra naming the product to buy at once, without choosing on the screen. */
    public static final String BUY_PRODUCT_IDENTIFIER = "PremiumPurchaseActivity:BuyProductIdentifier";
    /** Result after a purchase whose receipt the server accepted; data holds "isPremium". */
    public static final int RESULT_CODE_PURCHASED = 1002;
    /** Result of a screen started with an entry point: the caller checks the premium status again. */
    public static final int RESULT_CODE_PREMIUM_FLOW_DONE = 1007;
    /**
     * The request code that startActivityForResult below passes with the intent.
     */
    public static final int REQUEST_CODE = 1006;

    /**
     * Its presence, not its value, is what makes finish() set RESULT_CODE_PREMIUM_FLOW_DONE.
     */
    private static final String EXTRA_ENTRY_POINT = "PremiumPurchaseActivity:EntryPoint";
    /**
     * Result key, set to true together with RESULT_CODE_PURCHASED.
     */
    private static final String EXTRA_IS_PREMIUM = "isPremium";
    private static final String PREFERENCES_NAME = "PremiumPurchaseActivity";
    /**
     * Holds at most one receipt; storing a new one replaces the old one.
     */
    private static final String KEY_PENDING_RECEIPT = "pendingReceipt";

    private BillingProcessor mBillingProcessor;
    private String mProductToBuy;
    private TextView mStatusText;
    private Button mMonthlyButton;
    private Button mYearlyButton;

    public static void start(Context context) {
        // Zero adds no flags, so this is a plain start.
        start(context, 0);
    }

    public static void start(Context context, int flags) {
        context.startActivity(newIntent(context).addFlags(flags));
    }

    public static void start(Context context, Bundle extras) {
        // One way for a caller to pass BUY_PRODUCT_IDENTIFIER through to onCreate.
        context.startActivity(newIntent(context).putExtras(extras));
    }

    public static void startActivityForResult(Activity activity, String entryPoint) {
        // The entry point marks the screen as started for a result, and finish() then sets
        // RESULT_CODE_PREMIUM_FLOW_DONE.
        Intent intent = newIntent(activity).putExtra(EXTRA_ENTRY_POINT, entryPoint);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private static Intent newIntent(Context context) {
        Intent intent = new Intent(context, PremiumPurchaseActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Keeps the receipt (UpdateReceipt JSON) to upload, or forgets it when null.
     */
    public static void setPendingReceipt(Context context, @Nullable String receipt) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Null removes the key, after which uploadAnyPendingReceipt finds nothing to send.
        if (receipt == null) {
            editor.remove(KEY_PENDING_RECEIPT);
        } else {
            editor.putString(KEY_PENDING_RECEIPT, receipt);
        }
        // apply writes to disk in the background; reads through the same preferences see the
        // change at once.
        editor.apply();
    }

    /**
     * Uploads a pending receipt for the signed-in user and then checks the premium status again.
     */
    public static void uploadAnyPendingReceipt(Context context) {
        // The application context outlives the caller, so the callback below can still use it
        // after an activity is gone.
        final Context appContext = context.getApplicationContext();
        final String receipt = getPreferences(appContext).getString(KEY_PENDING_RECEIPT, null);
        // With no receipt or no signed-in session, nothing is sent and the receipt stays stored
        // for a later call.
        if (receipt == null || SessionController.getDefaultSession() == null) {
            return;
        }
        API.getInstance().asyncCallRequest(new WorkoutPlanUpdateSubscribedReceiptRequest(receipt),
                new API.OnAPIAsyncResponse<WorkoutPlanUpdateSubscribedReceiptModel>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<WorkoutPlanUpdateSubscribedReceiptModel> request,
                                                    WorkoutPlanUpdateSubscribedReceiptModel response) {
                        // The receipt is forgotten only after the server accepts it, so a failed
                        // upload leaves it for a later call.
                        setPendingReceipt(appContext, null);
                        // Reads the session again when the response arrives, rather than reusing
                        // the one checked before the request.
                        new PremiumStatusHandler().checkUserStatus(SessionController.getDefaultSession());
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<WorkoutPlanUpdateSubscribedReceiptModel> request,
                                                    APIException exception) {
                        // The receipt stays stored; no retry is scheduled here.
                        Log.e(LOG_TAG, "Could not upload the pending receipt", exception);
                    }
                });
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_purchase);

        CenteredCustomFontView cross = (CenteredCustomFontView) findViewById(R.id.cross);
        cross.setText(ArgusIconMap.getInstance().get("close"));
        cross.setOnClickListener(v -> finish());
        mStatusText = (TextView) findViewById(R.id.premium_purchase_status);
        mMonthlyButton = (Button) findViewById(R.id.premium_purchase_monthly);
        mYearlyButton = (Button) findViewById(R.id.premium_purchase_yearly);

        // Index 0 backs the monthly button and index 1 the yearly one, and showPrices matches the
        // listings in the same way.
        mProducts = getProducts();
        mMonthlyButton.setOnClickListener(v -> purchase(mProducts.get(0)));
        mYearlyButton.setOnClickListener(v -> purchase(mProducts.get(1)));

        // Null unless the caller asked for a product directly; that product is bought once billing
        // initializes.
        mProductToBuy = getIntent().getStringExtra(BUY_PRODUCT_IDENTIFIER);
        mBillingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", new BillingHandler());
        // Without a billing service nothing can initialize; the choice is then answered at once.
        if (mProductToBuy != null && !BillingProcessor.isIabServiceAvailable(this)) {
            // purchase() clears mProductToBuy and, finding the processor not initialized, shows
            // the unavailable status.
            purchase(mProductToBuy);
        }
    }

    private void purchase(String productId) {
        // Cleared first so that onBillingInitialized does not start the same purchase a second
        // time.
        mProductToBuy = null;
        // Short-circuit: a processor that is not initialized is never asked to subscribe, and
        // either failure shows the same unavailable text.
        if (!mBillingProcessor.isInitialized() || !mBillingProcessor.subscribe(this, productId)) {
            mStatusText.setText(R.string.premium_purchase_unavailable);
        }
    }

    private void showPrices() {
        List<SkuDetails> listings = mBillingProcessor.getSubscriptionListingDetails(mProducts);
        // Null listings leave both buttons with their layout text.
        if (listings == null) {
            return;
        }
        for (SkuDetails details : listings) {
            // Product ids are compared ignoring case, and a listing for any other product is
            // skipped.
            if (details.productId.equalsIgnoreCase(mProducts.get(0))) {
                mMonthlyButton.setText(getString(R.string.premium_purchase_monthly_price, details.priceText));
            } else if (details.productId.equalsIgnoreCase(mProducts.get(1))) {
                mYearlyButton.setText(getString(R.string.premium_purchase_yearly_price, details.priceText));
            }
        }
    }

    private void uploadReceipt(TransactionDetails details) {
        // Sends the product id and the purchase's response data; the callback decides whether the
        // screen closes.
        PremiumReceiptUploader.updateReceiptToServer(this, details.productId, details.purchaseInfo.responseData,
                new PremiumCallbackInterface() {
                    @Override
                    public void success() {
                        refreshUserStatus();
                        setResult(RESULT_CODE_PURCHASED, new Intent().putExtra(EXTRA_IS_PREMIUM, true));
                        finish();
                    }

                    @Override
                    public void failure() {
                        // The screen stays open showing the error, and the purchase is not started
                        // again.
                        mStatusText.setText(R.string.premium_purchase_upload_failed);
                    }
                });
    }

    @Override
    public void finish() {
        // For entry-point starts, every exit through finish(), including the close button, ends
        // with RESULT_CODE_PREMIUM_FLOW_DONE.
        if (getIntent().hasExtra(EXTRA_ENTRY_POINT)) {
            setResult(RESULT_CODE_PREMIUM_FLOW_DONE);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library takes the results of its own purchase flow, and any other result
        // goes to the superclass.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (mBillingProcessor != null) {
            // Disconnects the processor from the billing service it bound to.
            mBillingProcessor.release();
            mBillingProcessor = null;
        }
        super.onDestroy();
    }

    private class BillingHandler implements BillingProcessor.IBillingHandler {
        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            // Each completed purchase's receipt is uploaded at once; nothing is saved as pending
            // here.
            uploadReceipt(details);
        }

        @Override
        public void onPurchaseHistoryRestored() {
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
            Log.e(LOG_TAG, "Billing error " + errorCode, error);
            if (mStatusText != null) {
                // Shows the same unavailable text as a refused purchase.
                mStatusText.setText(R.string.premium_purchase_unavailable);
            }
        }

        @Override
        public void onBillingInitialized() {
            // Prices are requested only once billing is ready, because the listings come from the
            // billing service.
            showPrices();
            // A product requested through the extra is bought now, unless purchase() has already
            // run and cleared it.
            if (mProductToBuy != null) {
                purchase(mProductToBuy);
            }
        }
    }
}
