/*
 * Renders a premium-upgrade page whose text, colours, images, product ids and analytics come from
 * a nested map passed in as a serializable fragment argument. newInstance puts the section number
 * and map into the arguments and stores the click callback in a static field. onCreateView
 * inflates the layout, binds views through ButterKnife and reads the arguments back. On each
 * onResume, parseAZBData copies the map's values into views and into the product-id, analytics and
 * url fields, then the header image is loaded and click listeners are attached that read those
 * fields at click time. onDestroyView releases the bindings.
 */
package com.tellalio.android.instantheartrate.fragment;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.activity.UpgradeNewPremiumActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaceholderFragment extends Fragment {

    private static final String LOG_TAG = PlaceholderFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back in onCreateView.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static String SECONDTABDATA = "secondTabData";
    View rootView;
    private static String SECONDTAB = "secondTab";
    private Unbinder unbinder;
    /**
     * Checked as a substring of the single-plan url, and also passed as the action name to
     * onPremiumClick.
     */
    private static String SCROLL_TO_BOTTOM = "scrolltobottom";
    private static String DESCRIPTION= "description";

    /**
     * Keys looked up, case-sensitively, in the configuration map by parseAZBData; MONTHLY and
     * YEARLY are instead compared ignoring case against a plan's subscription value.
     */
    private static String TYPE = "type";
    private static String BACKGROUND = "background";
    private static String SUBSCRIPTION = "subscription";
    private static String ANALYTICS = "analytics";
    private static String TITLE = "title";
    private static String PRODUCTID = "productId";
    private static String MONTHLY= "Monthly";
    private static String YEARLY = "Yearly";
    private static String DETAILS = "details";
    private static String TEXT = "text";
    private static String TEXT_COLOR= "text-color";
    private static String DISCOUNT = "discount";
    private static String BANNER = "banner";
    private static String TEXT2 = "text2";
    private static String PLAN_BTN= "plan-btn";
    private static String BACKGROUND_IMAGE_URL = "background-image-url";
    /**
     * Assigned by the binding in onCreateView and set back to null by unbind in onDestroyView, so
     * they are only usable between those two calls.
     */
    @BindView(R.id.headersSubTitle)
    TextView subTitle;
    @BindView(R.id.headerTitle)
    TextView title;
    @BindView(R.id.monthtext)
    TextView monthText;
    @BindView(R.id.monthtext2)
    TextView monthText2;
    @BindView(R.id.yeartext)
    TextView yearText;
    @BindView(R.id.yeartext2)
    TextView yearText2;
    @BindView(R.id.banner)
    TextView bannerText;
    @BindView(R.id.header_image)
    ImageView headerImage;
    @BindView(R.id.discountext)
    CenteredCustomFontView discountText;
    @BindView(R.id.discounValue)
    CenteredCustomFontView discounValue;
    @BindView(R.id.discountImg)
    FrameLayout discountView;
    @BindView(R.id.yearlyDiscount)
    FrameLayout yearlyDiscount;
    @BindView(R.id.bottomView)
    LinearLayout bottomView;
    @BindView(R.id.rowLayout)
    LinearLayout rowLayout;
    @BindView(R.id.multitabView)
    LinearLayout multitabView;
    @BindView(R.id.premiumbtnMonthly)
    LinearLayout premiumBtnMonthly;
    @BindView(R.id.premiumbtnYearly)
    LinearLayout premiumbtnYearly;
    @BindView(R.id.learnPremium)
    Button learnPremium;
    /**
     * Configuration map restored from the bundle in onCreateView; when it is null, onResume does
     * nothing, not even loading the header image or attaching listeners.
     */
    private HashMap<String, Object> secondTabData;
    /**
     * Reset to a default on every onResume, then replaced if the map has background-image-url,
     * before the header image is loaded.
     */
    private String path;
    /**
     * Filled by parseAZBData and read by the purchase-button listeners; while a product id is
     * null, clicking its button does nothing.
     */
    private String yearlyProductId;
    private String monthlyProductId;
    private HashMap<String, Object> yearlyAnalytics;
    private HashMap<String, Object> monthlyAnalytics;
    /**
     * The description loop indexes this by row number minus one, so it covers rows 1 to 3; all
     * three entries hold the same icon code.
     */
    private String[] iconCodes = {
            ArgusIconMap.getInstance().get("argus-selected2"), ArgusIconMap.getInstance().get("argus-selected2"),
            ArgusIconMap.getInstance().get("argus-selected2")
    };
    /**
     * Section number from the arguments; 1 picks one placeholder drawable for the header image and
     * any other value picks the other.
     */
    private int pageNum = 0;
    /**
     * Static, so it is shared by every instance: each newInstance or setInterface call overwrites
     * it, and all fragments then call the most recent one.
     */
    static GetPremiumHealthBundle healthBundle;
    private HashMap<String, Object> premiumAnalyticsData;
    /**
     * Set only from the single-plan entry's url; the learnPremium listener acts only when it
     * contains SCROLL_TO_BOTTOM.
     */
    private String tablePlanBtnUrl;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * state comes back through the arguments instead.
     */
    public PlaceholderFragment() {

    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static PlaceholderFragment newInstance(int sectionNumber, HashMap<String, Object> analyticsDataAZB, GetPremiumHealthBundle healthBundle2) {
        // The map is stored by serialization. The callback goes into the static field, not the
        // bundle, so it is not kept with the arguments when the fragment is recreated.
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putSerializable(SECONDTABDATA, analyticsDataAZB);
        fragment.setArguments(args);
         healthBundle =healthBundle2;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_upgrade_newpremium, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // Saved state is preferred over the arguments when present. Whichever bundle is used must
        // hold the section number, because the cast unboxes it to int.
        Bundle args = (savedInstanceState != null) ? savedInstanceState : getArguments();
        secondTabData = (HashMap<String, Object>) args.getSerializable(SECONDTABDATA);
        pageNum = (int) args.get(ARG_SECTION_NUMBER);
        return rootView;
    }

    /**
     * Writes the same static field as newInstance, even though it is called through an instance.
     */
    public void setInterface(GetPremiumHealthBundle getPremiumFragment) {
        this.healthBundle = getPremiumFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        path = "http://static.premium-assets.example/premium_page_assets/IHR/IHR-premium-1.jpg";
        if (secondTabData != null) {
            // The result of AZB.getLocalizedObjectForObject is used when it is non-null. Otherwise
            // the raw map is parsed, but only if it has a secondTab key directly.
            if (AZB.getLocalizedObjectForObject(secondTabData) != null) {
                HashMap<String, Object> secondTabMap = (HashMap<String, Object>) AZB.getLocalizedObjectForObject(secondTabData);
                if (secondTabMap != null) {
                    parseAZBData(secondTabMap);
                }
            } else if (secondTabData.containsKey(SECONDTAB)) {
                parseAZBData(secondTabData);
            }
            // The image is loaded after parsing so that a background-image-url from the map
            // replaces the default path.
            if (pageNum == 1) {
                PicassoHttps.getInstance()
                        .load(SecretSettingsPreferences.getInstance(getActivity()).getContentUrl(path)).placeholder(R.drawable.ihrpremium)
                        .into(headerImage);
            } else
                PicassoHttps.getInstance()
                        .load(SecretSettingsPreferences.getInstance(getActivity()).getContentUrl(path)).placeholder(R.drawable.improved_health_purchase)
                        .into(headerImage);

            // The listeners are re-registered on every resume, replacing earlier ones. They read
            // the fields at click time, so they see whatever the latest parse stored.
            learnPremium.setOnClickListener(view -> {
                if (tablePlanBtnUrl != null) {
                    // For example, a url value containing scrolltobottom calls
                    // onPremiumClick("scrolltobottom", premiumAnalyticsData); any other url, or no
                    // url, does nothing.
                    if (tablePlanBtnUrl.contains(SCROLL_TO_BOTTOM))
                        healthBundle.onPremiumClick(SCROLL_TO_BOTTOM, premiumAnalyticsData);
                }
            });
            premiumbtnYearly.setOnClickListener(view -> {
                // The cast requires the hosting activity to be UpgradeNewPremiumActivity; any
                // other host throws ClassCastException when the button is clicked.
                if (yearlyProductId != null) {
                    String productId = yearlyProductId == null ? "" : yearlyProductId;
                    ((UpgradeNewPremiumActivity) getActivity()).purchaseProduct(productId, yearlyAnalytics);
                }
            });
            premiumBtnMonthly.setOnClickListener(view -> {
                if (monthlyProductId != null) {
                    String productId = monthlyProductId == null ? "" : monthlyProductId;

                    ((UpgradeNewPremiumActivity) getActivity()).purchaseProduct(productId, monthlyAnalytics);
                }
            });
        }
    }

    /**
     * Reads the map under secondTab. Each section (descriptions, plan type, image url, title,
     * details, banner) is handled on its own and only when its key is present, so a missing key
     * leaves the layout's default for that part unchanged.
     */
    private void parseAZBData(HashMap<String, Object> secondTabData) {
        if (secondTabData.containsKey(SECONDTAB)) {

            HashMap<String, Object> secondMap = (HashMap<String, Object>) secondTabData.get(SECONDTAB);

            if (secondMap != null)
            {
                if (secondMap.containsKey(DESCRIPTION)) {

                    ArrayList<String> descriptionList = (ArrayList<String>) secondMap.get(DESCRIPTION);

                    if (descriptionList != null && descriptionList.size() > 0) {

                        // The loop is 1-based so it matches layout ids built by name. For example,
                        // a two-item list makes row1 and row2 visible, puts item 0 into
                        // description1 and item 1 into description2, and sets iconCode1 and
                        // iconCode2; each of those ids must exist in the layout.
                        for (int i = 1; i <= descriptionList.size(); i++) {
                            final String viewId = "row" + i;
                            final String textId = "description" + i;
                            final String iconId = "iconCode" + i;
                            // Ids are resolved by their string names at run time; getIdentifier
                            // returns 0 for a name that does not exist.
                            int resID = getResources().getIdentifier(viewId, "id", getActivity().getPackageName());
                            int restextID = getResources().getIdentifier(textId, "id", getActivity().getPackageName());
                            int resiconID = getResources().getIdentifier(iconId, "id", getActivity().getPackageName());

                            rootView.findViewById(resID).setVisibility(View.VISIBLE);
                            TextView v = ((TextView) rootView.findViewById(restextID));
                            v.setText(descriptionList.get(i - 1));
                            CenteredCustomFontView icons = ((CenteredCustomFontView) rootView.findViewById(resiconID));
                            icons.setText(iconCodes[i - 1]);
                        }
                    }
                }
                if (secondMap.containsKey(TYPE)) {
                    // The type string picks the layout mode. The multi-purchase type shows two
                    // plan buttons and hides rowLayout and bottomView; the single-plan type shows
                    // bottomView with learnPremium instead.
                    if (secondMap.get(TYPE).toString().equalsIgnoreCase("AZPlanMultiPurchaseTableViewCell")) {
                        if (secondMap.containsKey(PLAN_BTN)) {
                            ArrayList<HashMap<String, Object>> planBTtnArray = (ArrayList<HashMap<String, Object>>) secondMap.get(PLAN_BTN);
                            // The code reads indices 0 and 1, so the array needs two entries.
                            // Entry 0 fills yearText, yearText2 and discountText, and its
                            // background colour goes on premiumbtnYearly. Entry 1 fills monthText,
                            // monthText2 and discounValue, and its background colour goes on
                            // premiumBtnMonthly.
                            if (planBTtnArray.size() > 0) {
                                multitabView.setVisibility(View.VISIBLE);
                                rowLayout.setVisibility(View.GONE);
                                bottomView.setVisibility(View.GONE);
                                if (planBTtnArray.get(1).containsKey(TEXT)) {
                                    monthText.setText(planBTtnArray.get(1).get(TEXT).toString());
                                }
                                if (planBTtnArray.get(1).containsKey(TEXT2)) {
                                    monthText2.setText(planBTtnArray.get(1).get(TEXT2).toString());
                                }
                                Drawable monthlyBackgroundDrawable = premiumbtnYearly.getBackground();
                                // A colour that already contains # is parsed as-is; otherwise # is
                                // prepended, so FF8800 becomes #FF8800. Color.parseColor throws
                                // IllegalArgumentException for text it cannot parse. Only
                                // GradientDrawable backgrounds are recoloured.
                                if (planBTtnArray.get(0).get(BACKGROUND).toString().contains("#")) {
                                    if (monthlyBackgroundDrawable instanceof GradientDrawable) {
                                        ((GradientDrawable) monthlyBackgroundDrawable).setColor(Color.parseColor(planBTtnArray.get(0).get(BACKGROUND).toString()));

                                    }
                                } else {
                                    if (monthlyBackgroundDrawable instanceof GradientDrawable) {
                                        ((GradientDrawable) monthlyBackgroundDrawable).setColor(Color.parseColor("#" + planBTtnArray.get(0).get(BACKGROUND).toString()));

                                    }
                                }

                                if (planBTtnArray.get(0).containsKey(TEXT)) {
                                    yearText.setText(planBTtnArray.get(0).get(TEXT).toString());
                                }
                                if (planBTtnArray.get(0).containsKey(TEXT2)) {
                                    yearText2.setText(planBTtnArray.get(0).get(TEXT2).toString());
                                }
                                Drawable yearlyBackgroundDrawable = premiumBtnMonthly.getBackground();
                                if (planBTtnArray.get(1).get(BACKGROUND).toString().contains("#")) {
                                    if (yearlyBackgroundDrawable instanceof GradientDrawable) {
                                        ((GradientDrawable) yearlyBackgroundDrawable).setColor(Color.parseColor(planBTtnArray.get(1).get(BACKGROUND).toString()));

                                    }
                                } else {
                                    if (yearlyBackgroundDrawable instanceof GradientDrawable) {
                                        ((GradientDrawable) yearlyBackgroundDrawable).setColor(Color.parseColor("#" + planBTtnArray.get(1).get(BACKGROUND).toString()));

                                    }
                                }

                                // Product ids are assigned by subscription value, not by position.
                                // Entry 0 set to yearly (in any case) fills yearlyProductId, and
                                // any other value fills monthlyProductId. Entry 1 is checked
                                // against monthly instead and runs second, so if both entries name
                                // the same slot, entry 1's id wins.
                                if (planBTtnArray.get(0).containsKey(SUBSCRIPTION)) {
                                    if (planBTtnArray.get(0).get(SUBSCRIPTION).toString().equalsIgnoreCase(YEARLY)) {

                                        if (planBTtnArray.get(0).containsKey(PRODUCTID)) {
                                            yearlyProductId = planBTtnArray.get(0).get(PRODUCTID).toString();
                                        }
                                    } else {

                                        if (planBTtnArray.get(0).containsKey(PRODUCTID)) {
                                            monthlyProductId = planBTtnArray.get(0).get(PRODUCTID).toString();
                                        }
                                    }
                                }
                                if (planBTtnArray.get(1).containsKey(SUBSCRIPTION)) {
                                    if (planBTtnArray.get(1).get(SUBSCRIPTION).toString().equalsIgnoreCase(MONTHLY)) {

                                        if (planBTtnArray.get(1).containsKey(PRODUCTID)) {
                                            monthlyProductId = planBTtnArray.get(1).get(PRODUCTID).toString();
                                        }
                                    } else {

                                        if (planBTtnArray.get(1).containsKey(PRODUCTID)) {
                                            yearlyProductId = planBTtnArray.get(1).get(PRODUCTID).toString();
                                        }
                                    }
                                }
                                // A discount badge appears only when its entry has a discount key;
                                // the badge colour always comes from R.color.buttonColor, not from
                                // the map.
                                if (planBTtnArray.get(0).containsKey(DISCOUNT)) {
                                    discountView.setVisibility(View.VISIBLE);
                                    Drawable d = discountView.getBackground();
                                    if (d instanceof GradientDrawable) {
                                        ((GradientDrawable) d).setColor(ContextCompat.getColor(getActivity(), R.color.buttonColor));
                                    }
                                    discountText.setText(planBTtnArray.get(0).get(DISCOUNT).toString());
                                }
                                if (planBTtnArray.get(1).containsKey(DISCOUNT)) {
                                    yearlyDiscount.setVisibility(View.VISIBLE);
                                    Drawable d = yearlyDiscount.getBackground();
                                    if (d instanceof GradientDrawable) {
                                        ((GradientDrawable) d).setColor(ContextCompat.getColor(getActivity(), R.color.buttonColor));
                                    }
                                    discounValue.setText(planBTtnArray.get(1).get(DISCOUNT).toString());
                                }
                            }
                            // Analytics are assigned by position, 0 to yearly and 1 to monthly,
                            // regardless of subscription. This runs outside the size check.
                            if (planBTtnArray.get(0).containsKey(ANALYTICS)) {
                                yearlyAnalytics = (HashMap<String, Object>) planBTtnArray.get(0).get(ANALYTICS);
                            }
                            if (planBTtnArray.get(1).containsKey(ANALYTICS)) {
                                monthlyAnalytics = (HashMap<String, Object>) planBTtnArray.get(1).get(ANALYTICS);
                            }
                        }
                    } else if (secondMap.get(TYPE).toString().equalsIgnoreCase("AZPlanTableViewCell") && secondMap.containsKey(PLAN_BTN)) {
                        bottomView.setVisibility(View.VISIBLE);
                        HashMap<String, Object> tablePlan = (HashMap<String, Object>) secondMap.get(PLAN_BTN);
                        // The text colour and background are applied only when a text key is
                        // present; the url and analytics are read independently of it.
                        if (tablePlan.containsKey(TEXT)) {
                            learnPremium.setText(tablePlan.get(TEXT).toString());
                            if (tablePlan.containsKey(TEXT_COLOR)) {
                                if (tablePlan.get(TEXT_COLOR).toString().contains("#")) {
                                    learnPremium.setTextColor(Color.parseColor(tablePlan.get(TEXT_COLOR).toString()));
                                } else {
                                    learnPremium.setTextColor(Color.parseColor("#" + tablePlan.get(TEXT_COLOR).toString()));
                                }
                            }
                            if (tablePlan.containsKey(BACKGROUND)) {
                                Drawable monthlyBackgroundDrawable = learnPremium.getBackground();
                                if (tablePlan.get(BACKGROUND).toString().contains("#")) {
                                    if (monthlyBackgroundDrawable instanceof GradientDrawable) {
                                        ((GradientDrawable) monthlyBackgroundDrawable).setColor(Color.parseColor(tablePlan.get(BACKGROUND).toString()));
                                    }
                                } else {
                                    if (monthlyBackgroundDrawable instanceof GradientDrawable) {
                                        ((GradientDrawable) monthlyBackgroundDrawable).setColor(Color.parseColor("#" + tablePlan.get(BACKGROUND).toString()));
                                    }
                                }
                            }
                        }
                        if (tablePlan.containsKey("url")) {
                            tablePlanBtnUrl = tablePlan.get("url").toString();
                        }
                        if (tablePlan.containsKey(ANALYTICS)) {
                            premiumAnalyticsData = (HashMap<String, Object>) tablePlan.get(ANALYTICS);
                        }
                    }
                }
                // Replaces the default header path; onResume loads the image after this method
                // returns, so the new value takes effect.
                if (secondMap.containsKey(BACKGROUND_IMAGE_URL)) {

                    if (secondMap.containsKey(BACKGROUND_IMAGE_URL)) {

                        path = secondMap.get(BACKGROUND_IMAGE_URL).toString();

                    }
                }
                //set title
                if (secondMap.containsKey(TITLE)) {
                    // A present but empty title hides the view; any non-empty string shows it.
                    if(title != null) {
                        if (secondMap.get(TITLE).toString().length() > 0) {
                            title.setVisibility(View.VISIBLE);
                            title.setText(secondMap.get(TITLE).toString());
                        } else {
                            title.setVisibility(View.GONE);
                        }
                    }

                }
                //set detail
                if (secondMap.containsKey(DETAILS)) {

                    // Only the first details entry is displayed; an empty list hides the subtitle.
                    ArrayList<String> detailsList = (ArrayList<String>) secondMap.get(DETAILS);
                    if (subTitle != null) {
                        if (detailsList.size() > 0) {
                            subTitle.setVisibility(View.VISIBLE);
                            subTitle.setText(detailsList.get(0).toString());
                        } else {
                            subTitle.setVisibility(View.GONE);
                        }

                    }
                }
                // The banner becomes visible whenever the key exists, even if it has no text.
                if (secondMap.containsKey(BANNER)) {
                    bannerText.setVisibility(View.VISIBLE);
                    HashMap<String, Object> bannerData = (HashMap<String, Object>) secondMap.get(BANNER);
                    if (bannerData.containsKey(TEXT))
                        bannerText.setText(bannerData.get(TEXT).toString());
                    if (bannerData.containsKey(TEXT_COLOR)) {
                        if (bannerData.get(TEXT_COLOR).toString().contains("#")) {
                            bannerText.setTextColor(Color.parseColor(bannerData.get(TEXT_COLOR).toString()));
                        } else {
                            bannerText.setTextColor(Color.parseColor("#" + bannerData.get(TEXT_COLOR).toString()));
                        }

                    }
                    // Unlike the buttons, the banner's whole background is replaced with a plain
                    // colour rather than having its drawable recoloured.
                    if (bannerData.containsKey(BACKGROUND)) {
                        if (bannerData.get(BACKGROUND).toString().contains("#"))
                            bannerText.setBackgroundColor(Color.parseColor(bannerData.get(BACKGROUND).toString()));
                        else
                            bannerText.setBackgroundColor(Color.parseColor("#" + bannerData.get(BACKGROUND).toString()));
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls every bound view field, so nothing may use them after this point until
        // onCreateView binds them again.
        unbinder.unbind();
    }
}
