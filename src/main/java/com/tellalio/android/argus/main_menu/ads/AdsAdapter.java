/*
 * Shows a list of in-house ads as swipeable pages in a ViewPager and handles taps on them. Each ad
 * is a map of optional string keys. The constructor fixes the order in which ads appear: it
 * reloads a saved index list for the app name from SharedPreferences, or builds a new one
 * (shuffled if requested) and saves it. instantiateItem maps each pager position through that
 * index list to an ad map, inflates and fills a layout, and wires its click handlers. Purchases
 * and analytics go through the AdsListener. onDestroy must be called last to release the context,
 * the ad list and the views.
 */
package com.tellalio.android.argus.main_menu.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.ads.AdsListener;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.referrals.SendReferralActivity;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.AZBConstants;
import com.tellalio.android.argus.utils.Globals;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.squareup.picasso.Picasso;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdsAdapter extends PagerAdapter {

    private static final String LOG_TAG = AdsAdapter.class.getSimpleName();
    private static final String DEFAULT_APP_NAME = "default";
    private static final String APP_INDEXES_KEY = "%s_appIndexesKey";
    private static final String PREMIUM_SELECT = "AA_Application Premium Select";
    private static final String SELECTION_SCREEN = "Selection Screen";

    private Context mContext;
    /**
     * The caller's list is kept as is, not copied, so onDestroy clearing it also empties the
     * caller's list. Each entry may hold keys such as "id", "title", "text", "bannerURLString" or
     * "buttonColor".
     */
    private ArrayList<HashMap<String, Object>> mAdUnits;
    private HashMap<String, Object> bannerAnalyticsData;

    private static final String KEY_PRODUCT_ID = "productIdentifier";

    private final SharedPreferences prefs;
    /**
     * Keyed by each ad's "id" (null when the ad has none). Filled on every instantiateItem call
     * and emptied only by onDestroy; destroyItem does not remove entries.
     */
    private Map<String, View> viewMap = new HashMap<>();
    private AdsListener listener;

    /**
     * note: other bad thing to add it into set is that Set indicates that
     * it also not keeping order so if we use set to get data we must sort it.
     */
    private List<Integer> adsIndexes = new ArrayList<>();
    /**
     * Read only when the index list is rebuilt; a reused saved list keeps its stored order.
     */
    private final boolean randomize;
    private final RotationalRule rotationalRule;

    public AdsAdapter(Context context,
                      ArrayList<HashMap<String, Object>> adUnits,
                      SharedPreferences predefinedSharedPreferences,
                      AdsListener listener,
                      boolean randomize,
                      RotationalRule rotationalRule,
                      String appName,
                      boolean forceRegenerate) {
        mContext = context;
        mAdUnits = adUnits;
        // AdsListener.NULL stands in for a missing listener, so the click handlers can call the
        // listener without null checks.
        this.listener = listener == null ? AdsListener.NULL : listener;
        this.randomize = randomize;
        this.rotationalRule = rotationalRule;
        // A null or empty name falls back to "default", so such callers share one saved index
        // list.
        appName = TextUtils.isEmpty(appName) ? DEFAULT_APP_NAME : appName;
        prefs = predefinedSharedPreferences;
        initializeAdsIndexesLogic(appName, forceRegenerate);
    }

    /**
     * The saved list is reused only when it has exactly one entry per ad unit. For example, three
     * ads with three saved indexes reuse them, but four ads with three saved indexes rebuild as
     * 0..3 and overwrite the saved list. forceRegenerate rebuilds every time.
     */
    private void initializeAdsIndexesLogic(String appName, boolean forceRegenerate) {
        adsIndexes = loadAsIndexes(appName);
        if (forceRegenerate || mAdUnits.size() != adsIndexes.size()) {
            adsIndexes = regenerateAdIndexes();
            saveIndexes(adsIndexes, appName);
        }
    }

    /**
     * SharedPreferences can only hold a set of strings, so each index is turned into its decimal
     * text first. apply() writes in the background and does not report failure.
     */
    private void saveIndexes(List<Integer> adsIndexes, String appName) {
        List<String> list = Observable.fromIterable(adsIndexes)
                .map(String::valueOf)
                .toList()
                .blockingGet();
        prefs.edit()
                .putStringSet(getAppNameKey(appName), new HashSet<String>(list))
                .apply();
    }

    /**
     * For example, the app name "argus" gives the key "argus_appIndexesKey".
     */
    private String getAppNameKey(String appName) {
        return String.format(APP_INDEXES_KEY, appName);
    }

    /**
     * Builds 0..size-1, e.g. [0, 1, 2] for three ads. With randomize on, it is shuffled, e.g. into
     * [2, 0, 1]. With zero ads the list is empty.
     */
    private List<Integer> regenerateAdIndexes() {
        List<Integer> indaxes = Observable.range(0, mAdUnits.size())
                .toList()
                .blockingGet();
        if (randomize) {
            Collections.shuffle(indaxes);
        }
        return indaxes;
    }

    /**
     * A missing key gives an empty list. Its size differs from any non-empty ad list, so
     * initializeAdsIndexesLogic regenerates. A stored string that is not a number makes
     * Integer.valueOf throw NumberFormatException.
     */
    private List<Integer> loadAsIndexes(String appName) {
        Set<String> set = prefs.getStringSet(getAppNameKey(appName), Collections.<String>emptySet());
        return Observable.fromIterable(set)
                .map(Integer::valueOf)
                .toList()
                .blockingGet();
    }

    @Override
    public int getCount() {
        return mAdUnits.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page layout itself as the key object, so identity comparison
        // is enough.
        return view == object;
    }

    /**
     * Rounds toward zero. For example, 8dp at a density of 2.0 gives 16px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position is translated through the ad order. With adsIndexes [2, 0, 1], position 0
        // shows ad unit 2.
        int i = adsIndexes.get(position);
        HashMap<String, Object> data = mAdUnits.get(i);

        String key = null;
        if (data != null) {
            if (data.containsKey("id")) {
                key = (String) data.get("id");
            }
        }

        Object inHouseAdView = setupInHouseAdView(container, data, key);

        return inHouseAdView;
    }

    @NonNull
    private Object setupInHouseAdView(ViewGroup container, HashMap<String, Object> data, String key) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View layout = layoutInflater.inflate(R.layout.view_ihr_azb_ad, null);

        // A tap on the page opens bannerURLString when present. Otherwise it asks the listener to
        // buy the product AZB reports, using an empty string when there is none.
        layout.setOnClickListener(view -> {

            if (data.containsKey("bannerURLString")) {
                String url = (String) data.get("bannerURLString");
                openButtonURL(url);
            } else {
                String productId = AZB.getProductId() == null ? "" : AZB.getProductId();

                listener.purchaseProduct(productId);
            }

            // An analytics event is logged only when the analytics map has a "Selection Screen"
            // entry. Its name comes from "event", or else the default premium-select name.
            if (data.containsKey(AZBConstants.BANNER_ANALYTICS)) {
                Bundle b = new Bundle();
                // Kept in a field and overwritten by each tap, so it only ever holds the last
                // tapped ad's analytics map.
                bannerAnalyticsData = (HashMap<String, Object>) data.get(AZBConstants.BANNER_ANALYTICS);

                if (bannerAnalyticsData != null && bannerAnalyticsData.containsKey(SELECTION_SCREEN)) {
                    b.putString(SELECTION_SCREEN, bannerAnalyticsData.get(SELECTION_SCREEN).toString());

                    if (bannerAnalyticsData.containsKey("event")) {
                        listener.logEvent(bannerAnalyticsData.get("event").toString(), b);
                    } else {
                        listener.logEvent(PREMIUM_SELECT, b);
                    }
                }
            }
        });


        TextView title = (TextView) layout.findViewById(R.id.ad_title);
        TextView body = (TextView) layout.findViewById(R.id.ad_text);
        TextView cta = (TextView) layout.findViewById(R.id.housead_calltoaction);
        ImageView imageView = (ImageView) layout.findViewById(R.id.ad_imageView);
        TextView btnText = (TextView) layout.findViewById(R.id.btntext);
        RelativeLayout btnView = (RelativeLayout) layout.findViewById(R.id.btnView);

        if (data.containsKey("title")) {
            title.setText((String) data.get("title"));

            if (data.containsKey("titleColor")) {
                setTextColorFromAZB(data, "titleColor", title);
            }
        }

        if (data.containsKey("text")) {
            body.setText((String) data.get("text"));

            if (data.containsKey("textColor")) {
                setTextColorFromAZB(data, "textColor", body);
            }
        }

        if (data.containsKey("callToAction")) {
            cta.setText((String) data.get("callToAction"));
        }

        if (data.containsKey(AZBConstants.BANNER_BUTTON_TEXT)) {
            btnText.setText((String) data.get(AZBConstants.BANNER_BUTTON_TEXT));

            if (data.containsKey("buttonTextColor")) {
                setTextColorFromAZB(data, "buttonTextColor", btnText);
            }

            if (data.containsKey("buttonColor")) {
                // A color without '#' gets one prepended, so "FF0000" and "#FF0000" both parse to
                // red. Color.parseColor throws IllegalArgumentException on anything it cannot
                // parse.
                if (data.get("buttonColor").toString().contains("#")) {
                    Globals.changeDrawableBackgroundFromAZB(btnView, Color.parseColor(data.get("buttonColor").toString()));
                } else {
                    Globals.changeDrawableBackgroundFromAZB(btnView, Color.parseColor("#" + data.get("buttonColor").toString()));
                }
            }
        }

        if (data.containsKey("backgroundURLString")) {
            Uri bgUrl = Uri.parse((String) data.get("backgroundURLString"));
            // Picasso fits and center-crops the image into the view, showing the rounded-corner
            // drawable until it loads.
            if (bgUrl != null) {
                PicassoHttps.getInstance()
                        .load(bgUrl)
                        .priority(Picasso.Priority.HIGH)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.ads_rounded_corner)
                        .into(imageView);
            }
        }

        // The button has its own listener, so its taps do not reach the page's listener. Without
        // buttonURLString a button tap does nothing.
        btnView.setOnClickListener(view -> {
            if (data.containsKey("buttonURLString")) {
                String url = (String) data.get("buttonURLString");
                openButtonURL(url);
            }
        });

        // PagerAdapter requires the page to be attached to the container before instantiateItem
        // returns it.
        container.addView(layout);

        viewMap.put(key, layout);

        ImageButton btnClose = (ImageButton) layout.findViewById(R.id.ad_view_banner_close);
        // The close button does not dismiss the ad. It opens the premium purchase screen and logs
        // a premium event.
        btnClose.setOnClickListener(view -> {
            PremiumPurchaseActivity.start(mContext);
            listener.logPremiumEvent();

        });

        return layout;
    }

    /**
     * Uses the same rule as the button color: a leading '#' is added when missing before parsing.
     */
    private void setTextColorFromAZB(HashMap<String, Object> data, String textColor, TextView textButton) {
        if (data.get(textColor).toString().contains("#")) {
            textButton.setTextColor(Color.parseColor(data.get(textColor).toString()));
        } else {
            textButton.setTextColor(Color.parseColor("#" + data.get(textColor).toString()));
        }
    }

    private void openButtonURL(String url) {
        // The exact string "//branchInvite" opens the referral screen, which requires mContext to
        // be an Activity because of the cast.
        if (url.equals("//branchInvite")) {
            SendReferralActivity.start((Activity) mContext);
        } else {
            String productID = Uri.parse(url).getQueryParameter(KEY_PRODUCT_ID);

            Bundle b = new Bundle();
            b.putString(PremiumPurchaseActivity.BUY_PRODUCT_IDENTIFIER, productID);

            listener.purchaseProduct(productID);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page instantiateItem added. The object must be the RelativeLayout that was
        // returned there.
        container.removeView((RelativeLayout) object);
    }

    /**
     * After this call, getCount returns 0 and listener calls go to AdsListener.NULL.
     */
    public void onDestroy() {
        mContext = null;
        mAdUnits.clear();
        viewMap.clear();
        listener = AdsListener.NULL;
    }
}
