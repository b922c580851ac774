/*
 * Shows a vertical pager of premium offer pages built from AZB.getSecondTabData(), with dot
 * indicators named view1..viewN that follow the focused page, and runs in-app subscription
 * purchases through a BillingProcessor. onCreate loads the products and page data, sets up the
 * indicators and the pager, and creates the billing processor last; once billing is initialized
 * and the device is online, subscription details for mProducts are fetched into skuDetails.
 * purchaseProduct takes the price and currency from those details, logs events and calls
 * subscribe. When the purchase completes, the receipt and product id are stored, completion events
 * are logged and the receipt is uploaded, after which the activity finishes.
 */
package com.tellalio.android.instantheartrate.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.events.FBLogEventsHelper;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.premium.PremiumCallbackInterface;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.premium.PremiumReceiptUploader;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.fragment.GetPremiumHealthBundle;
import com.tellalio.android.instantheartrate.fragment.PlaceholderFragment;
import com.facebook.appevents.AppEventsLogger;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

public class UpgradeNewPremiumActivity extends BasePremiumActivity {

    private final static String LOG_TAG = UpgradeNewPremiumActivity.class.getSimpleName();
    private static final int RESULT_CODE = 1002;
    private AppEventsLogger mEventsLogger;
    private BillingProcessor mBillingProcessor;
    /**
     * Static so the page callbacks inside PageAdapter can reach it; it holds whichever pager the
     * latest onCreate assigned.
     */
    static VerticalViewPager verticalViewPager;
    ArrayList<HashMap<String, Object>> secondTabData = null;
    private static final String RECEIPT_TYPE = "com.fitnessbuddy.premium";
    private static final String FACEBOOK_EVENT_PURCHASE_INITIATED = "AA_storekitmanager-purchase-initiated";
    private static final String FACEBOOK_EVENT_PURCHASE_COMPLETE = "AA_storekitmanager-purchase-complete";
    private static final String FACEBOOK_EVENT_ADDTOCART = "Add to Cart";
    private static final String FACEBOOK_EVENT_PURCHASES = "Purchases";

    /**
     * Stays null until onBillingInitialized runs while online; until then purchaseProduct skips
     * the price lookup.
     */
    private List<SkuDetails> skuDetails;
    /**
     * Price and currency of the product last matched in purchaseProduct, reused by
     * onProductPurchased for its events; they keep earlier values (initially empty) when no
     * product matches.
     */
    private String mInAppPrice = "";
    private String mInAppCurrency = "";

    /**
     * Receipt data and product id of the last completed purchase, both passed to
     * PremiumReceiptUploader.
     */
    private String purchaseReceipt = "";
    private String subscriptionPeriod = "";
    /**
     * Zero-based index of the selected page, while indicator ids are one-based, so page 0 maps to
     * view1.
     */
    private int mFocusedPage = 0;

    private static final String PRODUCT_ID = "productId";
    private static final String CURRENCY = "Currency";
    private static final String DESCRIPTION = "Description";

    private static final String PRICE = "Price";

    private static final String PRODUCT_CURRENCY = "currency";
    private static final String PRODUCT_REVENUE = "revenue";

    private FBLogEventsHelper mFBLogEventsHelper;

    /**
     * Each flag is added to the intent before launch; with no flags the activity starts with a
     * plain intent, and a null context fails the assertion.
     */
    public static void start(@NonNull Context context, Integer... flags) {

        Assert.assertNotNull("context", context);

        Intent intent = new Intent(context, UpgradeNewPremiumActivity.class);
        for (Integer flag : flags) {
            intent.addFlags(flag);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgradepremium_pagerview);

        CenteredCustomFontView cross = (CenteredCustomFontView) findViewById(R.id.cross);
        cross.setText(ArgusIconMap.getInstance().get("close"));
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEventsLogger = AppEventsLogger.newLogger(this);
        mFBLogEventsHelper = new FBLogEventsHelper(this);
        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);

        // mProducts must be set before billingProcessorInitiated, because onBillingInitialized
        // requests listing details for it.
        mProducts = getProducts();
        secondTabData = AZB.getSecondTabData();

        // Runs after secondTabData is loaded, since the number of visible indicators comes from
        // its size.
        initializeViews();

        verticalViewPager = (VerticalViewPager) findViewById(R.id.verticalviewpager);
        verticalViewPager.setAdapter(new PageAdapter(getSupportFragmentManager(), secondTabData));
        verticalViewPager.setPageMarginDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.holo_green_dark)));
        verticalViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mFocusedPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Recomputes every indicator on each scroll state change: with mFocusedPage 2,
                // view3 gets the filled circle and every other viewN gets the outline circle.
                int currentViewPage = mFocusedPage + 1;
                String currentView = "view" + currentViewPage;

                if (secondTabData != null) {
                    for (int i = 1; i <= secondTabData.size(); i++) {
                        String viewId = "view" + i;
                        int resID = getResources().getIdentifier(viewId, "id", getPackageName());
                        if (currentView.equalsIgnoreCase(viewId)) {
                            findViewById(resID).setBackgroundResource(R.drawable.filled_pager_circle);
                        } else {
                            findViewById(resID).setBackgroundResource(R.drawable.view_pager_indicator_circle);

                        }
                    }
                }
            }
        });
        // Created after the pager, so a purchase attempted before onBillingInitialized finds
        // skuDetails null and logs empty price and currency.
        billingProcessorInitiated();
    }


    /**
     * Displays the page indicators
     */
    private void initializeViews() {
        if (secondTabData != null) {
            for (int i = 1; i <= secondTabData.size(); i++) {
                String viewId = "view" + i;
                int resID = getResources().getIdentifier(viewId, "id", getPackageName());
                // 0 is View.VISIBLE, so one indicator per page is shown, view1 through viewN.
                findViewById(resID).setVisibility(0);
            }
        }
    }


    /**
     * Adapter style for the components placed in each page of the viewpager
     */
    public class PageAdapter extends FragmentPagerAdapter {

        /**
         * The adapter keeps its own reference to the page list; the page count and each page's
         * data both come from it.
         */
        ArrayList<HashMap<String, Object>> secondTabData;

        public PageAdapter(FragmentManager fm, ArrayList<HashMap<String, Object>> secondTabData) {
            super(fm);
            this.secondTabData = secondTabData;
        }

        @Override
        public int getCount() {

            return secondTabData != null ? secondTabData.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {

            // Returning POSITION_NONE makes the pager recreate every page whenever the adapter's
            // data changes are signalled.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(final int position) {
            // Pages are numbered from 1, so position 0 becomes page 1, and each page receives its
            // own map from the list.
            return PlaceholderFragment.newInstance(position + 1, secondTabData.get(position), new GetPremiumHealthBundle() {
                @Override
                public void onPremiumClick(String year, HashMap<String, Object> hashMap) {
                    if (hashMap != null) {
                        mFBLogEventsHelper.logEvents(hashMap);
                    }

                    // Calls setCurrentItem for each index from the clicked page to the end, so the
                    // pager settles on the last page; with 4 pages and position 1 it sets 1, 2,
                    // then 3.
                    for (int i = position; i < secondTabData.size(); i++) {
                        verticalViewPager.setCurrentItem(i);

                    }

                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags each time the window regains focus, so the navigation bar
        // is hidden again once the user returns to this window.
        if (hasFocus) {
            hideNavigationBar();
        }
    }

    @Override
    protected void onResume() {
        // The translucent status flag is added on every resume, before the superclass resume runs.
        setStatusBarTranslucent(true);
        super.onResume();
    }

    /**
     * Logs the analytics data and starts the subscription flow for the given product,
     * or opens the premium purchase screen when no product is given
     */
    public void purchaseProduct(String month, HashMap<String, Object> hashMap) {

        if (hashMap != null) {
            mFBLogEventsHelper.logEvents(hashMap);
        }

        // An empty month skips billing entirely and opens PremiumPurchaseActivity instead.
        if (month.length() > 0) {

            if (skuDetails != null) {
                for (int i = 0; i < skuDetails.size(); i++) {

                    // Matching ignores case, and only the first product whose id matches sets the
                    // price, sets the currency and logs the initiated event.
                    if (month.equalsIgnoreCase(skuDetails.get(i).productId)) {
                        mInAppPrice = skuDetails.get(i).priceText;
                        mInAppCurrency = skuDetails.get(i).currency;

                        Bundle parameter = new Bundle();
                        parameter.putString(PRODUCT_ID, skuDetails.get(i).productId);
                        mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_INITIATED, parameter);
                        break;
                    }
                }
            }

            if (month != null) {
                Bundle parameters = new Bundle();
                parameters.putString(PRICE, mInAppPrice);
                parameters.putString(CURRENCY, mInAppCurrency);
                parameters.putString(DESCRIPTION, RECEIPT_TYPE);
                mEventsLogger.logEvent(FACEBOOK_EVENT_ADDTOCART, parameters);
                // The result of the billing flow returns through onActivityResult, where
                // handleActivityResult passes it on to onProductPurchased.
                mBillingProcessor.subscribe(this, month);
            }
        } else {
            PremiumPurchaseActivity.start(this);
        }

    }


    /*
    Sets up the billing processor with the app's license key
     */
    private void billingProcessorInitiated() {
        mBillingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // The raw purchase response data is kept as the receipt, and the product id is
                // kept as the subscription period sent with it.
                purchaseReceipt = details.purchaseInfo.responseData;
                subscriptionPeriod = details.productId;
                Bundle parameters = new Bundle();
                parameters.putString(PRICE, mInAppPrice);
                parameters.putString(CURRENCY, mInAppCurrency);
                mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASES, parameters);
                Bundle parameterFacebook = new Bundle();
                parameterFacebook.putString(PRODUCT_CURRENCY, mInAppCurrency);
                parameterFacebook.putString(PRODUCT_ID, details.productId);
                parameterFacebook.putString(PRODUCT_REVENUE, mInAppPrice);
                mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_COMPLETE, parameterFacebook);
                // The upload finishes the activity on either outcome, but only a successful upload
                // refreshes the user status first.
                updateReceiptToServer();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Restored purchases are only written to the log; no state in this activity
                // changes.
                for (String sku : mBillingProcessor.listOwnedProducts())
                    Log.d(LOG_TAG, "Owned Managed Product: " + sku);
                for (String sku : mBillingProcessor.listOwnedSubscriptions())
                    Log.d(LOG_TAG, "Owned Subscription: " + sku);
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                // Errors that arrive without a Throwable show no toast.
                if (error != null)
                    ToastUtils.makeInfoToast(UpgradeNewPremiumActivity.this, "Error during subscription: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBillingInitialized() {
                // If the device is offline at initialization, skuDetails stays null, and nothing
                // here fetches it again later.
                if (InternetReachabilityManager.isOnline()) {
                    skuDetails = mBillingProcessor.getSubscriptionListingDetails(mProducts);
                }
            }
        });
    }

    private void updateReceiptToServer() {
        PremiumReceiptUploader.updateReceiptToServer(this, subscriptionPeriod, purchaseReceipt, new PremiumCallbackInterface() {
            @Override
            public void success() {
                refreshUserStatus();
                finish();
            }

            @Override
            public void failure() {
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1002 bypasses the billing processor and uploads the stored receipt
        // again; any other result goes to handleActivityResult and is logged when it is not
        // consumed.
        if (resultCode == RESULT_CODE) {

            updateReceiptToServer();

        } else {
            if (mBillingProcessor != null && !mBillingProcessor.handleActivityResult(requestCode, resultCode, data))
                Log.e("unable to handle");
        }
    }


    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        if (makeTranslucent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void hideNavigationBar() {
        View decorView = getWindow().getDecorView();
        // Immersive sticky mode hides the bars until the user swipes from the edge, and the
        // layout-stable flag keeps content from resizing when they reappear.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

}
