/*
 * Shows a paged set of premium pages, lets the user pick a monthly or yearly plan, and hands the
 * picked product to PremiumPurchaseActivity. onCreate binds the views and fills mProducts. It
 * wires the two plan views to selectPlan, which keeps mYearlySelected and the views' selected
 * state in step. It also reads the calorie premium settings map to load the header image and build
 * the pager. showPages makes one fragment and one indicator dot per page entry, and
 * showCurrentPage marks the dot of the page on screen. finish is overridden so that a caller
 * waiting for a result learns the flow is done.
 */
package com.tellalio.android.argus.premium;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.AZBConstants;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.activity.BasePremiumActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The nutrition premium screen: the pages of the remote "calorieapp_premium" settings, a monthly
 * and a yearly plan to choose from, and "get premium", which buys the chosen plan on the purchase
 * screen.
 */
public class PremiumScreenActivity extends BasePremiumActivity {

    /**
     * Extra under which both starters store the caller's entry point.
     */
    private static final String EXTRA_ENTRY_POINT = "PremiumScreenActivity:EntryPoint";
    /**
     * Keys inside the premium settings map: pages is the list handed to the pager, baseUrl is
     * passed to every page fragment, and image is the header picture URL.
     */
    private static final String KEY_PAGES = "pages";
    private static final String KEY_BASE_URL = "baseUrl";
    private static final String KEY_IMAGE = "image";

    @BindView(R.id.yearlytext) protected TextView yearlyText;
    @BindView(R.id.yearlytext2) protected TextView yeartlyText2;
    @BindView(R.id.monthtext) protected TextView monthlyText;
    @BindView(R.id.monthtext2) protected TextView monthlyText2;
    @BindView(R.id.premiumViewMonthly) protected RelativeLayout premiumViewMonthly;
    @BindView(R.id.yearlyview) protected RelativeLayout yearlyview;
    @BindView(R.id.monthlyView) protected RelativeLayout monthlyView;
    @BindView(R.id.getpremiumtext) protected TextView premiumText;
    @BindView(R.id.imageview) protected ImageView imageview;
    @BindView(R.id.pagerIndicatorView) protected LinearLayout pagerIndicatorView;
    @BindView(R.id.getPremiumView) protected RelativeLayout premiumView;
    @BindView(R.id.cross) protected CenteredCustomFontView crossview;

    /**
     * True for the yearly plan, false for monthly. It starts on yearly, which matches the
     * selectPlan(true) call in onCreate, and it picks index 1 or 0 of mProducts when buying.
     */
    private boolean mYearlySelected = true;

    /**
     * Starts the screen without waiting for a result. Android needs FLAG_ACTIVITY_NEW_TASK when an
     * activity is started from a non-Activity context, such as an application or service context,
     * so the flag is added only in that case.
     */
    public static void start(Context context, String entryPoint) {
        Intent intent = new Intent(context, PremiumScreenActivity.class).putExtra(EXTRA_ENTRY_POINT, entryPoint);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the screen under PremiumPurchaseActivity.REQUEST_CODE, so the caller's
     * onActivityResult receives the RESULT_CODE_PREMIUM_FLOW_DONE that finish sets.
     */
    public static void startActivityForResult(Activity activity, String entryPoint) {
        Intent intent = new Intent(activity, PremiumScreenActivity.class).putExtra(EXTRA_ENTRY_POINT, entryPoint);
        activity.startActivityForResult(intent, PremiumPurchaseActivity.REQUEST_CODE);
    }

    /**
     * The settings come back as untyped maps and lists. The outer type is tested with instanceof
     * before each cast, but the element types are not.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_screen);
        ButterKnife.bind(this);

        crossview.setText(ArgusIconMap.getInstance().get("close"));
        crossview.setOnClickListener(v -> finish());

        // mProducts is filled before the buy click can fire. The click reads index 1 for yearly
        // and index 0 for monthly.
        mProducts = getProducts();
        monthlyView.setOnClickListener(v -> selectPlan(false));
        yearlyview.setOnClickListener(v -> selectPlan(true));
        // Marks the yearly view as selected at start, so the UI agrees with the initial
        // mYearlySelected.
        selectPlan(true);
        premiumView.setOnClickListener(v -> {
            Bundle extras = new Bundle();
            // The product id is chosen at click time, so it follows the last plan tapped. For
            // example, after a tap on the monthly view mYearlySelected is false and index 0 is
            // bought.
            extras.putString(PremiumPurchaseActivity.BUY_PRODUCT_IDENTIFIER, mProducts.get(mYearlySelected ? 1 : 0));
            PremiumPurchaseActivity.start(this, extras);
        });

        // A null result, a missing entry or a value that is not a HashMap leaves the image and the
        // pager empty.
        HashMap<String, Object> details = AZB.getCaloriePremiumDetails(AZBConstants.KEY_CALORIE_PREMIUM);
        Object value = details == null ? null : details.get(AZBConstants.KEY_CALORIE_PREMIUM);
        if (value instanceof HashMap) {
            HashMap<String, Object> settings = (HashMap<String, Object>) value;
            if (settings.get(KEY_IMAGE) != null) {
                // The image is loaded only when the key is present, and its value is turned into a
                // string to serve as the URL.
                PicassoHttps.getInstance().load(settings.get(KEY_IMAGE).toString()).into(imageview);
            }
            // Pages are shown only when the entry is an ArrayList. baseUrl may be null, and it is
            // then passed on to the fragments as null.
            if (settings.get(KEY_PAGES) instanceof ArrayList) {
                Object baseUrl = settings.get(KEY_BASE_URL);
                showPages(baseUrl == null ? null : baseUrl.toString(), (ArrayList<HashMap<String, Object>>) settings.get(KEY_PAGES));
            }
        }
    }

    /**
     * After each call exactly one of the two plan views is selected.
     */
    private void selectPlan(boolean yearly) {
        mYearlySelected = yearly;
        yearlyview.setSelected(yearly);
        monthlyView.setSelected(!yearly);
    }

    private void showPages(String baseUrl, ArrayList<HashMap<String, Object>> pages) {
        ViewPager pager = (ViewPager) findViewById(R.id.premium_screen_pager);
        // FragmentStatePagerAdapter can drop the fragments of pages away from the current one and
        // rebuild them through getItem. Each fragment is therefore built from baseUrl, its
        // position and the whole list.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return HorizontalPremiumFragment.newInstance(baseUrl, position, pages);
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        // Adds one dot per page in page order, so dot i stands for page i. An empty list adds no
        // dots.
        for (int i = 0; i < pages.size(); i++) {
            View dot = getLayoutInflater().inflate(R.layout.view_pager_indicator_dot, pagerIndicatorView, false);
            pagerIndicatorView.addView(dot);
        }
        // The first dot is marked here because the listener added next only reacts to later page
        // changes.
        showCurrentPage(0);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showCurrentPage(position);
            }
        });
    }

    /**
     * Selects the dot at position and clears the others. A position outside the dot range clears
     * them all.
     */
    private void showCurrentPage(int position) {
        for (int i = 0; i < pagerIndicatorView.getChildCount(); i++) {
            pagerIndicatorView.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    public void finish() {
        // The result is set before super.finish so it goes back with the closing activity, whether
        // the screen closes through the cross or the back key.
        setResult(PremiumPurchaseActivity.RESULT_CODE_PREMIUM_FLOW_DONE);
        super.finish();
    }
}
