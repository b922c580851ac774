/*
 * Shows a single premium offer screen and runs the subscription purchase from it. onCreate builds
 * the view and creates a BillingProcessor, whose onBillingInitialized callback loads store
 * listings into skuDetails. The commit button calls purchaseProduct, which logs analytics events
 * and starts a subscription, or opens PremiumPurchaseActivity when it has no product id or no
 * listings. A completed purchase stores the receipt and product id in fields and hands them to
 * PremiumReceiptUploader, and either upload outcome closes the screen. The price and currency
 * captured in purchaseProduct are reused in the purchase-complete events, so that call must come
 * before onProductPurchased for those events to carry values.
 */
package com.tellalio.android.argus.premium;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.post_premium_purchase.PostPremiumActivity;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.activity.BasePremiumActivity;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchase activity for in-app purchasing
 */

public class PremiumOutfunnelPrompt extends BasePremiumActivity {

    private static final String LOG_TAG = PremiumOutfunnelPrompt.class.getSimpleName();
    private static String ISPREMIUM = "isPremium";
    private static final String RECEIPT_TYPE = "com.fitnessbuddy.premium";
    private static final String FACEBOOK_EVENT_ADDTOCART = "Add to Cart";
    private static final String DESCRIPTION = "Description";
    private static final String PRICE = "Price";
    private static final String CURRENCY = "Currency";
    private static final String PRODUCT_ID = "productId";
    private static final String PRODUCT_CURRENCY = "currency";
    private static final String PRODUCT_REVENUE = "revenue";
    /**
     * Compared with the result code, not the request code, in onActivityResult: any returning
     * activity that sets 1002 starts a receipt upload.
     */
    private static final int RESULT_CODE = 1002;
    private static final String IHR = "ihr";

    private static final String FACEBOOK_EVENT_PURCHASES = "Purchases";
    private static final String FACEBOOK_EVENT_PURCHASE_INITIATED = "AA_storekitmanager-purchase-initiated";
    private static final String FACEBOOK_EVENT_PURCHASE_COMPLETE = "AA_storekitmanager-purchase-complete";
    private static final String FACEBOOK_EVENT_PURCHASE_RESTORE = "AA_storekitmanager-purchase-restore";

    /**
     * Product ids whose subscription listings are requested once billing has initialized.
     */
    private ArrayList<String> mProducts;

    /**
     * Raw purchase response data from the last onProductPurchased; it stays empty until a purchase
     * completes.
     */
    private String purchaseReceipt = "";

    /**
     * Holds the purchased product id, not a length; PremiumReceiptUploader.getDuration derives the
     * duration from its prefix.
     */
    private String subscriptionPeriod = "";

    /**
     * Stays null until billing initializes while the device is online, and a null value sends
     * purchaseProduct to PremiumPurchaseActivity.
     */
    private List<SkuDetails> skuDetails;

    private BillingProcessor mBillingProcessor;

    /**
     * Set when purchaseProduct matches a listing; with no match they keep their empty or earlier
     * values, which then go into the cart and purchase events.
     */
    private String mInAppPrice = "", mInAppCurrency = "";

    private AppEventsLogger mEventsLogger;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The extras are read before super.onCreate, and an isPremium extra of true asks for the
        // screen to close.
        if (getIntent().getExtras() != null) {
            isPremium = getIntent().getExtras().getBoolean(ISPREMIUM);
            if (isPremium)
                finish();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_outfunnel_prompt);
        CenteredCustomFontView cross = (CenteredCustomFontView) findViewById(R.id.cross);
        cross.setText(ArgusIconMap.getInstance().get("close"));
        cross.setOnClickListener(view -> finish());
        RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.frameView);
        Drawable background = frameLayout.getBackground();
        // Both backgrounds are recoloured only when they are GradientDrawable shapes; any other
        // drawable keeps its own colour.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(ContextCompat.getColor(this, R.color.white));
        }
        Button commitBtn = (Button) findViewById(R.id.commitbtn);
        Drawable btnBorder = commitBtn.getBackground();
        if (btnBorder instanceof GradientDrawable) {
            ((GradientDrawable) btnBorder).setColor(ContextCompat.getColor(this, R.color.blue_color));
        }

        // mProducts is filled before billing starts, because onBillingInitialized reads it.
        mProducts = getProducts();
        mEventsLogger = AppEventsLogger.newLogger(this);
        billingProcessorInitiated();
        commitBtn.setOnClickListener(view -> {
            AppEventsLogger logger = AppEventsLogger.newLogger(this);
            Bundle params = new Bundle();
            params.putString(MainViewGroupNew.SELECTION_SCREEN, "OutFunnel");
            logger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT, params);
            // A null product id from AZB becomes an empty string, which sends purchaseProduct to
            // the fallback screen.
            purchaseProduct(
                    AZB.getProductId() == null ? "" : AZB.getProductId());
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Registers for premium status changes while the screen is visible; onPause removes the
        // registration.
        PremiumStatusHandler.addPremiumObserver(this);
        Handler handler = new Handler();
        handler.postDelayed(() -> PremiumStatusHandler.addPremiumObserver(PremiumOutfunnelPrompt.this), 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PremiumStatusHandler.removePremiumObserver(this);
    }

    /**
     * Subscribes to the given product once listings are loaded. A case-insensitive match on
     * productId captures that listing's price and currency and logs the initiated event. The Add
     * to Cart event and the subscribe call follow even when nothing matched. An empty id, or
     * listings that are still null, opens PremiumPurchaseActivity instead. Example: "com.x.1M"
     * matches a listing "com.x.1m" and takes its priceText.
     */
    void purchaseProduct(String product) {
        if (product.length() > 0 && skuDetails != null) {
            for (int i = 0; i < skuDetails.size(); i++) {
                if (product.equalsIgnoreCase(skuDetails.get(i).productId)) {
                    mInAppPrice = skuDetails.get(i).priceText;
                    mInAppCurrency = skuDetails.get(i).currency;
                    Bundle parameters = new Bundle();
                    parameters.putString(PRODUCT_ID, skuDetails.get(i).productId);
                    mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_INITIATED, parameters);
                    break;
                }
            }
            if (product != null) {
                {
                    Bundle parameters = new Bundle();
                    parameters.putString(PRICE, mInAppPrice);
                    parameters.putString(CURRENCY, mInAppCurrency);
                    parameters.putString(DESCRIPTION, RECEIPT_TYPE);
                    mEventsLogger.logEvent(FACEBOOK_EVENT_ADDTOCART, parameters);
                }
                // The result of the billing flow comes back through onActivityResult, then through
                // onProductPurchased or onBillingError.
                mBillingProcessor.subscribe(PremiumOutfunnelPrompt.this, product);
            }
        } else {
            PremiumPurchaseActivity.start(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == RESULT_CODE){
            updateReceiptToServer();
        } else if(!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Uploads whatever receipt and product id the fields hold at that moment. Success refreshes
     * the user status before closing, and failure closes at once.
     */
    private void updateReceiptToServer() {
        PremiumReceiptUploader.updateReceiptToServer(this, subscriptionPeriod, purchaseReceipt, new PremiumCallbackInterface() {
            @Override
            public void success() {
                refreshUserStatus();
                if ("argus".toLowerCase().startsWith(IHR.toLowerCase())) {
                    Intent intent = new Intent(PremiumOutfunnelPrompt.this, PostPremiumActivity.class);
                    startActivity(intent);
                }
                finish();
            }

            @Override
            public void failure() {
                finish();
            }
        });
    }

    private void billingProcessorInitiated() {
        mBillingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // Kept in fields because the upload can also be triggered later from
                // onActivityResult.
                purchaseReceipt = details.purchaseInfo.responseData;
                subscriptionPeriod = details.productId;
                Bundle parameters = new Bundle();
                parameters.putString(PRICE, mInAppPrice);
                parameters.putString(CURRENCY, mInAppCurrency);
                // Price and currency come from the earlier purchaseProduct call, not from the
                // transaction details.
                mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASES, parameters);
                Bundle trackParameter = new Bundle();
                trackParameter.putString(PRODUCT_CURRENCY, mInAppCurrency);
                trackParameter.putString(PRODUCT_ID, details.productId);
                trackParameter.putString(PRODUCT_REVENUE, mInAppPrice);
                mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_COMPLETE, trackParameter);
                updateReceiptToServer();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Only logs the owned products and subscriptions; no premium state is changed
                // here.
                for (String sku : mBillingProcessor.listOwnedProducts()) {
                    Log.d(LOG_TAG, "Owned Managed Product: " + sku);
                }
                for (String sku : mBillingProcessor.listOwnedSubscriptions()) {
                    Log.d(LOG_TAG, "Owned Subscription: " + sku);
                }
                mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_RESTORE);
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                // An error that arrives without a Throwable shows nothing, so the error code alone
                // produces no message.
                if(error != null) {
                    ToastUtils.makeInfoToast(PremiumOutfunnelPrompt.this, "Error during subscription: " + error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBillingInitialized() {
                // Being offline at this point leaves skuDetails null for the life of this
                // activity, because listings are fetched only here.
                if (InternetReachabilityManager.isOnline()) {
                    // get product listing from google store
                    skuDetails = mBillingProcessor.getSubscriptionListingDetails(mProducts);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after the billing dialog, reapplies the same fullscreen
        // flags that onResume sets.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing unbinds the billing service, and clearing the field stops any later use of the
        // released processor.
        if (mBillingProcessor != null) {
            mBillingProcessor.release();
            mBillingProcessor = null;
        }
    }
}
