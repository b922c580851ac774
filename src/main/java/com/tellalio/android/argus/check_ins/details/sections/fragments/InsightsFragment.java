/*
 * Shows heart-rate insights for the oldest check-in on a detail screen, or a premium upsell
 * instead. On creation it derives two date windows from that check-in's day: the seven steps up to
 * it, and an earlier week that ends before it. It then binds to CheckInsSyncService and, once
 * connected, runs two asynchronous "heartrate" queries. Each result is copied out of its cursor
 * into a list field and routed by a tag: 1 feeds the consecutive-day streak text and 2 the
 * weekly-average text. Premium users, known from the profile status or a purchase result, get
 * those texts. Everyone else sees the upsell, whose daily-insights button leads either to the
 * purchase screen or to a popup styled from the AZB maps.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.TagPresenter;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Globals;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.NumberFormatUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.BaseQueryListener;
import com.facebook.appevents.AppEventsLogger;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Overrides the query hooks of BaseQueryListener so that both cursor listeners funnel into one
 * routine. The ButterKnife-bound view fields below are null until onCreateView binds them, and
 * every result path writes to them.
 */
public class InsightsFragment extends BaseQueryListener {

    public static final String TAG = InsightsFragment.class.getSimpleName();
    private static final String LOG_TAG = InsightsFragment.TAG;

    private CheckInsSyncService mCheckInsSyncService;
    private ServiceConnection mServiceConnection;

    /**
     * Application context used for both binding and unbinding, so the binding is not tied to one
     * activity instance. It is set in initiateListener.
     */
    private Context mApplicationContext;
    @Nullable
    private ArrayList<TagElement> mArrayTagList;

    /**
     * Argument keys holding colour resource ids for the tag presenter. A missing key falls back to
     * R.color.white in onCreate.
     */
    public static final String TAG_TEXT_COLOR_ID = "TAG_TEXT_COLOR_ID";
    public static final String OVAL_DRAWABLE_COLOR_ID = "OVAL_DRAWABLE_COLOR_ID";

    private View root;
    /**
     * mCheckin is overwritten for each cursor row, so after a query it holds the last copied
     * check-in. Both fields are reset to null when a result set arrives.
     */
    private CheckIn mCheckin, mWeekCheckin;
    /**
     * The oldest check-in's time passed through DateUtils.resetFromDate. It stays null until
     * onCreate runs, and reloadService queries nothing while it is null.
     */
    private Date checkinDate;
    private Date mCurrentDate = new Date();
    /**
     * The end of the check-in's day and the point seven "D" units before checkinDate. Together
     * they bound the query whose rows feed the streak count.
     */
    private Date mConsecutiveCurrentDate = new Date();
    private Date mLastDateDate = new Date();
    /**
     * Bounds of the earlier week whose rows feed the average. The end comes from getDays, and the
     * start lies six "D" units before it.
     */
    private Date mLastWeekEndDate = new Date();
    private Date mLastWeekInitialDate = new Date();
    /**
     * Each list is replaced by a fresh LinkedList whenever its query answers. filterData reads
     * mLastWeekCheckIn directly, so that list must be non-null by then.
     */
    private List<CheckIn> mRecentCheckIn = null;
    private List<CheckIn> mLastWeekCheckIn = null;

    /**
     * Created on every initiateListener call. The first listener handles the streak window (tag
     * 1), the second the earlier week (tag 2).
     */
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryResultsListener;
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryLastWeekCheckinResultsListener;

    @BindView(R.id.upgradeNow)
    Button upgradeNow;
    @BindView(R.id.premiumLayout)
    LinearLayout premiumLayout;
    @BindView(R.id.premiumLayout1)
    LinearLayout premiumLayout1;
    @BindView(R.id.premiumText)
    TextView premiumText;
    @BindView(R.id.premiumazbText)
    TextView premiumazbText;
    @BindView(R.id.dailyInsightsText)
    TextView dailyInsightsText;
    @BindView(R.id.insightsText)
    TextView insightText;
    @BindView(R.id.tier3Text)
    TextView tier3Text;
    @BindView(R.id.dailyInsights)
    LinearLayout dailyInsights;
    @BindView(R.id.main_layout)
    RelativeLayout mainLayout;

    private TagPresenter tagPresenter;
    /**
     * Rounded mean of the last-week values, kept from the latest refreshData call.
     */
    private double avgHR;
    private static final String IHR = "ihr";
    /**
     * Set from a purchase result in onActivityResult and ORed with the profile status, so a
     * purchase in this screen unlocks the insights even if the profile status does not show
     * premium.
     */
    private boolean isPremium = false;
    /**
     * Request code for the purchase screen. onActivityResult compares the returned result code
     * against this value.
     */
    private static final int RESULT_CODE = 1002;
    private static final String SELECTION_SCREEN_VALUE = "Details Screen - Daily Insights";
    private static final String KEY_SELECTION_SCREEN = "Selection Screen";
    private static final String KEY_PRODUCT_ID = "productIdentifier";
    private static final String ISPREMIUM = "isPremium";
    private Dialog dialog;
    private static final String AA_APPLICATION_PREMIUM_SELECT = "AA_Application Premium Select";
    private AppEventsLogger mEventsLogger;
    /**
     * AZB config map read once in onCreateView and reused by the click handler and by the popup.
     */
    private HashMap<String, Object> azbDailyInsights;
    /**
     * Holds the last "displayWebPremium" value seen. If a later click finds no such key, the
     * earlier value still decides the route.
     */
    private String displayWebPremium;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a saved-state bundle exists, it replaces the arguments as the source of the two
        // colour ids.
        Bundle arguments = getArguments();
        if (null != savedInstanceState) {
            arguments = savedInstanceState;
        }

        // The dates must be fixed before initiateListener runs, because the service connection
        // leads to reloadService, which reads them.
        int days = getDays();
        // getting the date based on the days
        getDateBasedOnDays(days);

        // Requires getOldestCheckIn() to be non-null here. The same holds for getDays and
        // getDateBasedOnDays, which are called just above.
        mArrayTagList = TagListFactory.getInstance().getTagsByType(getOldestCheckIn().getType());
        int ovalDrawableColorId = arguments.getInt(OVAL_DRAWABLE_COLOR_ID, R.color.white);
        int tagTextColorId = arguments.getInt(TAG_TEXT_COLOR_ID, R.color.white);
        // Colour resource ids are resolved to ARGB ints against the activity before they are
        // handed to the presenter.
        int tagOvalAndIconColor = ContextCompat.getColor(getActivity(), ovalDrawableColorId);
        int tagTextColor = ContextCompat.getColor(getActivity(), tagTextColorId);
        tagPresenter = new TagPresenter(getActivity());
        tagPresenter.setTagTextColor(tagTextColor);
        tagPresenter.setTagOvalAndIconColor(tagOvalAndIconColor);

        // Binding starts last, after the dates and the presenter exist.
        initiateListener();
    }

    /**
     * Maps the weekday of the oldest check-in to Monday=1 through Sunday=7. Calendar numbers
     * Sunday as 1, so the switch replaces the DAY_OF_WEEK-1 start value. A Wednesday gives 3, and
     * a Sunday gives 7 rather than 0.
     */
    private int getDays() {
        Date date = new Date(getOldestCheckIn().getTimeStamp());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // retrieve the days
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int days = (calendar.get(Calendar.DAY_OF_WEEK)-1);
        switch (day)
        {
            case Calendar.SUNDAY:
                days = 7;
                break;
            case Calendar.MONDAY:
                days = 1;
                break;
            case Calendar.TUESDAY:
                days = 2;
                break;
            case Calendar.WEDNESDAY:
                days = 3;
                break;
            case Calendar.THURSDAY:
                days = 4;
                break;
            case Calendar.FRIDAY:
                days = 5;
                break;
            case Calendar.SATURDAY:
                days = 6;
                break;
        }
        return days;
    }

    /**
     * Derives both query windows from the oldest check-in. For a Wednesday check-in, days is 3:
     * the last-week end is checkinDate moved by -3 in the "D" unit and taken to end of day, and
     * the start lies six more units earlier. The streak window runs from seven units before
     * checkinDate to the end of the check-in's own day.
     */
    private void getDateBasedOnDays(int days) {
        mCurrentDate = new Date(getOldestCheckIn().getTimeStamp());
        checkinDate = DateUtils.resetFromDate(mCurrentDate);
        mLastWeekEndDate = DateUtils.getFromDate(checkinDate, "D", -days);
        mLastWeekEndDate = DateUtils.getEndOfDay(mLastWeekEndDate);
        mLastWeekInitialDate = DateUtils.getFromDate(mLastWeekEndDate, "D", -6);

        mConsecutiveCurrentDate = DateUtils.getEndOfDay(mCurrentDate);
        mLastDateDate = DateUtils.getFromDate(checkinDate, "D", -7);
    }

    /**
     * Each listener resets its field to a new empty list before delegating. The list passed to
     * onQueryResults is therefore the same object the field holds, and a repeated query does not
     * add rows onto older ones.
     */
    private void createListeners() {
        mOnQueryResultsListener = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
            @Override
            public void onQueryResults(CheckInsCursor resultObject) {
                mCheckin = null;
                mRecentCheckIn = new LinkedList<>();
                InsightsFragment.this.onQueryResults(resultObject, mRecentCheckIn, 1);
            }
        };

        mOnQueryLastWeekCheckinResultsListener = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
            @Override
            public void onQueryResults(CheckInsCursor resultObject) {
                mWeekCheckin = null;
                mLastWeekCheckIn = new LinkedList<>();
                InsightsFragment.this.onQueryResults(resultObject, mLastWeekCheckIn, 2);
            }
        };
    }

    /**
     * Counts a run of consecutive calendar days with check-ins, starting at 1 for the current day.
     * For each check-in in list order, it formats the day one "D" step earlier as MM/dd/yyyy and
     * searches the whole list for that day; each day not yet in dateSets adds one. With rows on
     * the 10th, 9th and 8th in that order, the 9th and 8th are found (count 3), then the 7th is
     * missing and the loop stops.
     */
    private void filterData(List<CheckIn> mRecentCheckIn) {
        int count = 1;
        ArrayList<String> dateSets = new ArrayList<>();
        for (int i =0; i < mRecentCheckIn.size(); i++) {
            // SimpleDateFormat uses the default time zone, so days are compared as local calendar
            // dates.
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MM/dd/yyyy");
            Date date = new Date(mRecentCheckIn.get(i).getTimeStamp());
            Date dateValue = DateUtils.getFromDate(date, "D",-1);
            String dateRecord = simpleDateFormat.format(dateValue);
            boolean isCountAdded = false;
            for (CheckIn checkIns: mRecentCheckIn) {
                Date checkinDate = new Date(checkIns.getTimeStamp());
                String checkinDateValue = simpleDateFormat.format(checkinDate);
                if (dateRecord.equalsIgnoreCase(checkinDateValue)) {
                    isCountAdded = true;
                    if (!dateSets.contains(checkinDateValue)) {
                        dateSets.add(checkinDateValue);
                        count += 1;
                    }
                }
            }
            // The run continues only while this row's previous day was present. A same-day
            // duplicate finds that day already in dateSets, leaves count unchanged and still
            // continues. An empty list skips the loop and leaves count at 1.
            if (count >= 2 && isCountAdded)
                continue;
            else break;
        }
        // Switches from the upsell layout to the insight layout and shows the streak text. The
        // week text is decided below.
        premiumLayout.setVisibility(View.GONE);
        premiumLayout1.setVisibility(View.VISIBLE);
        tier3Text.setVisibility(View.VISIBLE);
        // A count of 1 means no earlier day matched, so the other wording string is used.
        if (count > 1)
            tier3Text.setText(String.format(getString(R.string.insight_text_tier3), count));
        else
            tier3Text.setText(String.format(getString(R.string.insight_text_tier3_1), count));
        upgradeNow.setVisibility(View.GONE);
        premiumText.setVisibility(View.GONE);
        dailyInsights.setVisibility(View.GONE);
        insightText.setVisibility(View.GONE);
        // This reads the field, not the parameter: the last-week query, asked first, has delivered.
        if(!mLastWeekCheckIn.isEmpty())
            insightText.setVisibility(View.VISIBLE);
        else insightText.setVisibility(View.GONE);
    }

    /**
     * Compares the oldest check-in value with the rounded mean of last week's values. For example,
     * values 70, 73 and 75 sum to 218, a mean of 72.67 that rounds to 73. Against a value of 80
     * the difference is 7, and since 73 < 80 the tier_2_2 string gets (80, "7", "73").
     */
    private void refreshData(List<CheckIn> mLastWeekCheckIn) {
        premiumText.setVisibility(View.GONE);
        insightText.setVisibility(View.GONE);
        if(!mLastWeekCheckIn.isEmpty()) {
            double result = 0;
            for (int i =0; i < mLastWeekCheckIn.size(); i++) {
                result += mLastWeekCheckIn.get(i).getValue();
            }
            avgHR = result / mLastWeekCheckIn.size();
            // Rounding here makes the one-fraction-digit formatter print a whole number, and the
            // later Math.round calls return the same value.
            avgHR = Math.round(avgHR);
            NumberFormat nf = NumberFormatUtils.newInstance();
            nf.setMaximumFractionDigits(1);
            String avgValue = nf.format(avgHR);
            int diff;
            // diff is the absolute gap, so the chosen wording string carries the direction instead
            // of a sign. The int cast drops any fraction of the check-in value.
            if (avgHR < getOldestCheckIn().getValue())
                diff = (int) (getOldestCheckIn().getValue() - Math.round(avgHR));
            else
                diff = (int) (Math.round(avgHR) - getOldestCheckIn().getValue());
            String diffValue = nf.format(diff);
            premiumLayout.setVisibility(View.GONE);
            premiumLayout1.setVisibility(View.VISIBLE);
            upgradeNow.setVisibility(View.GONE);
            premiumText.setVisibility(View.GONE);
            insightText.setVisibility(View.GONE);
            dailyInsights.setVisibility(View.GONE);
            if (mLastWeekCheckIn != null && mLastWeekCheckIn.size() > 0) {
                insightText.setVisibility(View.GONE);
                // Three cases: below, above or equal. The equal string gets only the value and the
                // average.
                if(Math.round(avgHR) < getOldestCheckIn().getValue()) {
                    insightText.setVisibility(View.VISIBLE);
                    insightText.setText(String.format(getString(R.string.insight_text_tier_2_2), (int) getOldestCheckIn().getValue(), diffValue, avgValue));
                } else if (Math.round(avgHR) > getOldestCheckIn().getValue()) {
                    insightText.setVisibility(View.VISIBLE);
                    insightText.setText(String.format(getString(R.string.insight_text_tier2), (int) getOldestCheckIn().getValue(), diffValue, avgValue));
                } else {
                    insightText.setVisibility(View.VISIBLE);
                    insightText.setText(String.format(getString(R.string.insight_text_tier2_1), (int) getOldestCheckIn().getValue(), avgValue));
                }
            }
        }
    }

    /**
     * Both queries pass the later bound first and the earlier bound second. The results are
     * delivered on the listeners created in createListeners, which must already exist, in the
     * order asked: the last week first, since filterData reads it.
     */
    private void reloadService() {
        // Queries run only once the service is connected and onCreate has set checkinDate.
        // Otherwise nothing is asked and no text changes.
        if(mCheckInsSyncService != null && checkinDate != null) {
            mCheckInsSyncService.queryCheckInsByTypeAsynchronously(
                    "heartrate", null,
                    mLastWeekEndDate.getTime(), mLastWeekInitialDate.getTime(), mOnQueryLastWeekCheckinResultsListener);
            mCheckInsSyncService.queryCheckInsByTypeAsynchronously(
                    "heartrate", null,
                    mConsecutiveCurrentDate.getTime(), mLastDateDate.getTime(), mOnQueryResultsListener);
        }
    }

    /**
     * Called from onViewCreated. It matches each server tag of the oldest check-in against the
     * known tag list and wraps unknown tags as selected user-custom tags.
     */
    @Override
    public void refresh(List<ICheckIn> checkIns) {
        // shouldShowFragment returns true in this class, so root's visibility depends only on
        // whether an oldest check-in exists.
        if (shouldShowFragment() && getOldestCheckIn() != null) {
            root.setVisibility(View.VISIBLE);

            ArrayList<TagElement> tagElements = new ArrayList<>();

            if (getOldestCheckIn().getTags() != null) {
                for (String serverTag : getOldestCheckIn().getTags()) {
                    TagElement tagElement = findInInputListOrNull(serverTag);

                    if (tagElement == null) {
                        // A tag missing from the type's list uses its server name for both string
                        // arguments and is marked selected.
                        tagElement = new TagElement(serverTag, "USER_CUSTOM_TAG", serverTag, true);
                        tagElement.setSelected(true);
                    }

                    tagElements.add(tagElement);
                }
            }
        } else {
            root.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding must come before any use of the @BindView fields, which onResume and the query
        // callbacks all touch.
        root = inflater.inflate(R.layout.fragment_ihr_insights, container, false);
        ButterKnife.bind(this, root);

        CenteredCustomFontView bulbIcon = (CenteredCustomFontView) root.findViewById(R.id.fragment_icon);
        // Both icon views show the same "highlights" glyph from the icon map.
        bulbIcon.setText(ArgusIconMap.getInstance().get("highlights").toString());

        CenteredCustomFontView lightBulbIcon = (CenteredCustomFontView) root.findViewById(R.id.fragment_bulb_icon);
        lightBulbIcon.setText(ArgusIconMap.getInstance().get("highlights").toString());
        Globals.changeDrawableBackground(dailyInsights, getActivity(), R.color.buttonColor);
        // Remote copy from AZB replaces the text only for keys that are present; otherwise the
        // layout text stays.
        HashMap<String, Object> dailyInsightsCTA = AZB.getDailyInsightsCTA();
        if (dailyInsightsCTA != null && dailyInsightsCTA.containsKey(AZB.KEY_DAILY_INSIGHTS_CTA)) {
            HashMap<String, Object> dailyInsightData = (HashMap<String, Object>) dailyInsightsCTA.get(AZB.KEY_DAILY_INSIGHTS_CTA);
            if (dailyInsightData.containsKey("insightText"))
                premiumazbText.setText(dailyInsightData.get("insightText").toString());
            if (dailyInsightData.containsKey("buttonText"))
                dailyInsightsText.setText(dailyInsightData.get("buttonText").toString());
        }
        mEventsLogger = AppEventsLogger.newLogger(getActivity());
        upgradeNow.setOnClickListener(view -> {
            onPremiumClick();
        });
        azbDailyInsights = AZB.getDailyInsights();
        // Route for the daily-insights button. With no AZB map it goes straight to the purchase
        // screen. Otherwise it logs the variant if present, then opens the purchase screen only
        // when displayWebPremium is the string "true", and the popup in every other case. A map
        // without the conversion key and no earlier value leaves displayWebPremium null, so the
        // popup opens.
        dailyInsights.setOnClickListener(view -> {
            if (azbDailyInsights != null) {
                if (azbDailyInsights.containsKey("variant")) {
                    Bundle eventParameters = new Bundle();
                    AppEventsLogger eventLogger =  AppEventsLogger.newLogger(getActivity());
                    eventParameters.putString("variant", azbDailyInsights.get("variant").toString());
                    eventLogger.logEvent("Aazbvariant - daily_insights", eventParameters);
                }
                if (azbDailyInsights.containsKey(AZB.KEY_DAILY_INSIGHTS_PREMIUM_CONVERSION)) {
                    HashMap<String, Object> dailyInsightsAZB = (HashMap<String, Object>) azbDailyInsights.get(AZB.KEY_DAILY_INSIGHTS_PREMIUM_CONVERSION);
                    if (dailyInsightsAZB.containsKey("displayWebPremium"))
                        displayWebPremium = dailyInsightsAZB.get("displayWebPremium").toString();
                }
                if ("true".equals(displayWebPremium)) {
                    onPremiumClick();
                } else {
                    openPremiumPopup();
                }
            } else {
                onPremiumClick();
            }
        });
        // Both texts start hidden; only the query callbacks show them.
        premiumText.setVisibility(View.GONE);
        insightText.setVisibility(View.GONE);
        return root;
    }

    /**
     * Builds a title-less dialog styled from the AZB conversion map. Without that map, the button
     * gets the blue fallback and buys AZB's product id. It is only reached with a non-null
     * azbDailyInsights, and it shows nothing when the activity is gone or finishing.
     */
    private void openPremiumPopup() {
        if (!ContextUtils.isGoneOrFinishing(getActivity())) {
            dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_daily_insights);
            RelativeLayout layout = (RelativeLayout) dialog.findViewById(R.id.dialogView);
            TextView startFree = (TextView) dialog.findViewById(R.id.startFree);
            TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
            TextView textMessage = (TextView) dialog.findViewById(R.id.textMessage);
            TextView textInsights = (TextView) dialog.findViewById(R.id.textInsights);
            LinearLayout premiumbtnView = (LinearLayout) dialog.findViewById(R.id.premiumbtnView);
            TextView premiumText1 = (TextView) dialog.findViewById(R.id.premiumText1);
            TextView premiumText2 = (TextView) dialog.findViewById(R.id.premiumText2);
            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageview);
            // The second button line is drawn struck through.
            premiumText2.setPaintFlags(premiumText2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            if (azbDailyInsights.containsKey(AZB.KEY_DAILY_INSIGHTS_PREMIUM_CONVERSION)) {
                HashMap<String, Object> dailyInsightsAZB = (HashMap<String, Object>) azbDailyInsights.get(AZB.KEY_DAILY_INSIGHTS_PREMIUM_CONVERSION);
                if (dailyInsightsAZB.containsKey("premium-btn")) {
                    HashMap<String, Object> premiumBtn = (HashMap<String, Object>) dailyInsightsAZB.get("premium-btn");
                    if (premiumBtn.containsKey("background")) {
                        // Colour strings may come with or without a leading "#": "FF0000" becomes
                        // "#FF0000". Any text Color.parseColor cannot read makes it throw
                        // IllegalArgumentException.
                        if (premiumBtn.get("background").toString().contains("#"))
                            Globals.changeDrawableBackgroundFromAZB(premiumbtnView, Color.parseColor(premiumBtn.get("background").toString()));
                        else
                            Globals.changeDrawableBackgroundFromAZB(premiumbtnView, Color.parseColor("#" + premiumBtn.get("background").toString()));
                    }
                    if (premiumBtn.containsKey("buttonText1"))
                        premiumText1.setText(premiumBtn.get("buttonText1").toString());
                    if (premiumBtn.containsKey("buttonText2"))
                        premiumText2.setText(premiumBtn.get("buttonText2").toString());
                    if (premiumBtn.containsKey("buttonText1Color")) {
                        setTextColorFromAZB(premiumBtn, "buttonText1Color", premiumText1);
                    }
                    if (premiumBtn.containsKey("buttonText2Color")) {
                        setTextColorFromAZB(premiumBtn, "buttonText2Color", premiumText2);
                    }
                    premiumbtnView.setOnClickListener(view -> {
                        // A configured url supplies the product through its productIdentifier
                        // query parameter, so a url ending in ?productIdentifier=abc buys "abc",
                        // and a url without it gives null. The host activity must be a
                        // CheckinDetailActivity, or the cast throws.
                        if (premiumBtn.containsKey("url")) {
                            String url = (String) premiumBtn.get("url");
                            Uri uri = Uri.parse(url);
                            String productID = uri.getQueryParameter(KEY_PRODUCT_ID);
                            Bundle b = new Bundle();
                            b.putString(PremiumPurchaseActivity.BUY_PRODUCT_IDENTIFIER, productID);
                            ((CheckinDetailActivity) getActivity()).purchaseProduct(productID, dialog);
                        } else {
                            // Without a url, AZB's product id is used, with null mapped to an
                            // empty string.
                            String s = AZB.getProductId() == null ? "" : AZB.getProductId();
                            ((CheckinDetailActivity) getActivity()).purchaseProduct(s, dialog);
                        }
                    });
                }
                // Picasso loads the image asynchronously into the dialog's image view.
                if (dailyInsightsAZB.containsKey("imageUrl")) {
                    PicassoHttps.getInstance()
                            .load(dailyInsightsAZB.get("imageUrl").toString())
                            .into(imageView);
                }
                // Each colour is applied only when its matching text key is also present.
                if (dailyInsightsAZB.containsKey("title")) {
                    textTitle.setText(dailyInsightsAZB.get("title").toString());
                    if (dailyInsightsAZB.containsKey("titleColor")) {
                        setTextColorFromAZB(dailyInsightsAZB, "titleColor", textTitle);
                    }
                }
                if (dailyInsightsAZB.containsKey("text")) {
                    textMessage.setText(dailyInsightsAZB.get("text").toString());
                    if (dailyInsightsAZB.containsKey("textColor")) {
                        setTextColorFromAZB(dailyInsightsAZB, "textColor", textMessage);
                    }
                }
                if (dailyInsightsAZB.containsKey("insightText")) {
                    textInsights.setText(dailyInsightsAZB.get("insightText").toString());
                    if (dailyInsightsAZB.containsKey("insightTextColor")) {
                        setTextColorFromAZB(dailyInsightsAZB, "insightTextColor", textInsights);
                    }
                }
            } else {
                Globals.changeDrawableBackground(premiumbtnView, getActivity(), R.color.blue_color);
                premiumbtnView.setOnClickListener(view -> {
                    String s = AZB.getProductId() == null ? "" : AZB.getProductId();
                    ((CheckinDetailActivity) getActivity()).purchaseProduct(s, dialog);
                });
            }
            // The free-start link only closes the dialog.
            startFree.setOnClickListener(v -> {
                dialog.dismiss();
            });
            // Keeps the soft keyboard hidden when the dialog opens.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.show();
        }
    }

    /**
     * Applies the same "#" rule as the button background: a value with "#" anywhere in it is
     * parsed as given, otherwise one is prefixed. The key must be present, so callers check
     * containsKey first.
     */
    private void setTextColorFromAZB(HashMap<String, Object> data, String value, TextView textView) {
        if (data.get(value).toString().contains("#"))
            textView.setTextColor(Color.parseColor(data.get(value).toString()));
        else
            textView.setTextColor(Color.parseColor("#" + data.get(value).toString()));
    }

    /**
     * Creates a fresh connection object and binds CheckInsSyncService with auto-create and raised
     * importance. The connection callback arrives later on the main thread, so the listeners made
     * by createListeners after bindService exist before reloadService runs. A purchase result
     * calls this again, replacing mServiceConnection and both listeners.
     */
    private void initiateListener() {
        mServiceConnection = new ServiceConnectionImplementation();
        mApplicationContext = getActivity().getApplicationContext();

        int flags = Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT;

        if (mApplicationContext != null)
            mApplicationContext.bindService(new Intent(mApplicationContext,
                    CheckInsSyncService.class), mServiceConnection, flags);

        createListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides both texts on every resume; they reappear only when a query result arrives.
        premiumText.setVisibility(View.GONE);
        insightText.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // From Android N on, the base implementation is not called, so nothing is saved through
        // it.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.onSaveInstanceState(savedInstanceState);
        }
    }

    /**
     * Logs the premium-select event with the screen name, then opens the purchase screen for a
     * result under RESULT_CODE.
     */
    private void onPremiumClick() {
        Bundle parameters = new Bundle();
        parameters.putString(KEY_SELECTION_SCREEN, SELECTION_SCREEN_VALUE);
        mEventsLogger.logEvent(AA_APPLICATION_PREMIUM_SELECT, parameters);
        Intent intent = new Intent(getActivity(), PremiumPurchaseActivity.class);
        startActivityForResult(intent, RESULT_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when the returned result code equals 1002 and an intent is present. It then
        // records isPremium and binds again, so a fresh connection reruns both queries and the
        // premium branch can show the insights.
        if (resultCode == RESULT_CODE && data != null) {
            isPremium = data.getBooleanExtra(ISPREMIUM, false);
            initiateListener();
        }
    }

    @Override
    public int getBackgroundColor() {
        // Starts from the toolbar colour; inverted definitions and "activity" or "status"
        // check-ins switch to white. The chosen colour is also painted on the view when the view
        // exists, and it is returned either way.
        int color = DetailsBackgroundColorResolver.getToolbarColor(getActivityDefinition());
        if (getOldestCheckIn() != null) {
            if (DetailsBackgroundColorResolver.shouldColorsBeInverted(getActivityDefinition()) || "activity".equals(getOldestCheckIn().getType()) || "status".equals(getOldestCheckIn().getType())) {
                color = Color.WHITE;
            }

            View view = getView();
            if (view != null) {
                view.setBackgroundColor(color);
            }
        }

        return color;
    }

    @Nullable
    private TagElement findInInputListOrNull(String serverTag) {
        if (mArrayTagList != null) {
            for (TagElement tagElement : mArrayTagList) {
                if (tagElement.getServerTag().equals(serverTag)) {
                    return tagElement;
                }
            }
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs refresh only once the view exists, since refresh sets root's visibility.
        refresh(getCheckIns());
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }

    @Override
    public void fillData(@NonNull Bundle fragmentArguments, @NonNull CheckInFragmentsDescriptor detailDescriptor) {
        super.fillData(fragmentArguments, detailDescriptor);
    }

    @Override
    public CheckinDetailFragment.Editability getEditability() {
        return CheckinDetailFragment.Editability.INLINE_OR_COMPLETION;
    }

    @Override
    public void processForPremium(List<CheckIn> checkIns, int value) {
        if (checkIns != null)
            if (value == 1) {
                filterData(checkIns);
            } else if (value == 2) {
                if (checkIns.size() > 0) {
                    refreshData(checkIns);
                } else {
                    premiumText.setVisibility(View.GONE);
                    insightText.setVisibility(View.GONE);
                }
            }
    }

    @Override
    public void processForNonPremium() {
        upgradeNow.setVisibility(View.GONE);
        premiumText.setVisibility(View.GONE);
        insightText.setVisibility(View.GONE);
        dailyInsights.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
        premiumLayout.setVisibility(View.VISIBLE);
        premiumLayout1.setVisibility(View.GONE);
    }

    @Override
    public void onQueryResults(CheckInsCursor resultObject, List<CheckIn> checkIns, int value) {
        if (null != resultObject) {
            try {
                if (resultObject.getCount() > 0) {
                    for (int i = 0; i < resultObject.getCount(); i++) {
                        ICheckIn immutableCheckIn = resultObject.getObjectAtPosition(i);
                        if (null != immutableCheckIn) {
                            mCheckin = new CheckIn(immutableCheckIn.getPrimaryValues(), immutableCheckIn.getSecondaryValues());
                            checkIns.add(mCheckin);
                        }
                    }
                }
            } finally {
                if (!resultObject.isClosed()) {
                    resultObject.close();
                }
            }
        }

        // Premium status comes from the user profile or from a purchase result in this fragment.
        if (PremiumStatus.isPremium(UserProfile.getPremiumStatus()) || isPremium) {
            // process for premium user
            processForPremium(checkIns, value);
        } else {
            // process for non premium user
            processForNonPremium();
        }
    }

    @Override
    public void onQueryResults(Object resultObj) {
    }

    /**
     * On connect it stores the service and runs both queries. On disconnect it clears the service
     * and binds again while the connection field is still set.
     */
    private class ServiceConnectionImplementation implements ServiceConnection {
        private ServiceConnectionImplementation() {
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");

            // A null connection field means onDestroy has run, so a late callback does nothing.
            if (mServiceConnection != null) {
                // The binder must be a CheckInsSyncServiceBinder, or the cast throws.
                CheckInsSyncServiceBinder serviceBinder = (CheckInsSyncServiceBinder) binder;
                CheckInsSyncService service = serviceBinder.getService();

                mCheckInsSyncService = service;

                if (mCheckInsSyncService != null) {
                    reloadService();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");
            mCheckInsSyncService = null;

            // Rebinding uses the same flags as initiateListener. Clearing mServiceConnection in
            // onDestroy stops this once the fragment is torn down.
            if (null != mServiceConnection) {
                int flags = Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE |
                        Context.BIND_IMPORTANT;

                mApplicationContext.bindService(new Intent(mApplicationContext,
                        CheckInsSyncService.class), mServiceConnection, flags);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds with the current connection object, then clears the field so that any later
        // connection callback does nothing.
        mApplicationContext.unbindService(mServiceConnection);
        mServiceConnection = null;
        super.onDestroy();
    }
}
