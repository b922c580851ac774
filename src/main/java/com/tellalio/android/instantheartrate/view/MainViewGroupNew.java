/*
 * Builds the heart-rate measuring screen as a frame that stacks three things: a one-page flipper
 * holding a preview surface and a pulse monitor, an overlay of icons, a premium banner and three
 * goal circles, and a learn-measurement button. Every constructor runs init(), which creates these
 * views. The host must then forward onResume and onPause: onResume re-reads shared-preference
 * flags, refetches the user profile when a flag asks for it, and starts a profile retriever whose
 * onRetrieved callback fills the circles and repositions the overlay. onLayout centres the preview
 * and monitor on an anchor point that depends on the host package and activity. Purchases go
 * through a billing processor created in showAZBAlterMsg, and each completed purchase's receipt is
 * stored as pending and then uploaded.
 */
package com.tellalio.android.instantheartrate.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.tellalio.android.argus.GoPremiumPresenter;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UpdateReceipt;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.WorkoutPlanUpdateSubscribedReceiptModel;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanUpdateSubscribedReceiptRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.details.HeartRateResolverActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.goals.GoalSettingActivity;
import com.tellalio.android.argus.heartrate_setup.InstantHeartRateSetUpActivity;
import com.tellalio.android.argus.heartrateinfo.InstantHeartRateInfoActivity;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.premium.PremiumReceiptUploader;
import com.tellalio.android.argus.settings.InstantHeartRateSettingsActivity;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.DialogUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.utils.viewpagerindicator.UiUtils;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.instantheartrate.activity.CholesterolActivity;
import com.tellalio.android.instantheartrate.activity.SodiumActivity;
import com.tellalio.android.instantheartrate.dsp.Sample;
import com.tellalio.android.instantheartrate.utils.Utils;
import com.facebook.appevents.AppEventsLogger;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the retriever listener so that onRetrieved receives the profile requested in
 * onResume. Most fields are shared between the click listeners, API callbacks and layout code
 * below, so a change in one branch can alter what another sees on the next resume.
 */
public class MainViewGroupNew extends FrameLayout implements UserProfileRetriever.UserRetrieveListener {

    private final static String LOG_TAG = "MainViewGroup";

    /**
     * Preference keys in the IHR_Preferences file. onResume reads PREF_CHANGE_GOAL,
     * PREF_SELECTED_LOCAL_PROGRAM and PREF_CANCELLED_PROGRAM, and clears all three after a
     * successful profile fetch.
     */
    public static final String PREF_CHANGE_GOAL = "mChangeGoal";
    public static final String PREF_SELECTED_LOCAL_PROGRAM="mSelectedLocalProgram";
    public static final String PREF_CANCELLED_PROGRAM = "mCancelledProgram";
    /**
     * onResume reads this together with the program-choice flags to decide on the insight dialog;
     * it is cleared through the same literal key once that dialog opens.
     */
    public static final String PREF_ONBOARDING="mOnBoarding";
    /**
     * Written as true when a logged-out user taps the activate button after a purchase, just
     * before authentication opens.
     */
    public static final String PREF_ACTIVATE_ACCOUNT="mActivateAccount";
    private static final int MONTHLY_PERIOD = 31;
    /**
     * 24 * 60 is int arithmetic giving 1440; multiplying by 60L makes the result a long, 86400,
     * which is one day in seconds.
     */
    private static final Long DURATION = 24 * 60 * 60L;
    private static final int RESULT_CODE = 1002;
    /**
     * Sent as the type of every uploaded receipt and as the description of the add-to-cart event.
     */
    private static final String RECEIPT_TYPE = "com.fitnessbuddy.premium";
    private static final String FACEBOOK_EVENT_CONTENT_VIEW = "Content View";
    private static final String PRICE = "Price";
    private static final String CURRENCY = "Currency";
    private static final String FACEBOOK_EVENT_PURCHASES = "Purchases";
    private static final String DESCRIPTION = "Description";
    private static final String FACEBOOK_EVENT_ADDTOCART = "Add to Cart";
    private static final String TYPE = "Type";
    private static final String HEART_HEALTH = "Heart Health";
    private static final String HEALTH_PROGRAM_INITIATE = "AA_HealthProgramInitiate";
    private static final String PRODUCT_CURRENCY = "currency";
    private static final String PRODUCT_ID = "productId";
    private static final String PRODUCT_REVENUE = "revenue";
    private static final String FACEBOOK_EVENT_PURCHASE_RESTORE = "AA_storekitmanager-purchase-restore";
    private static final String FACEBOOK_EVENT_PURCHASE_COMPLETE = "AA_storekitmanager-purchase-complete";
    private static final String FACEBOOK_EVENT_PURCHASE_INITIATED = "AA_storekitmanager-purchase-initiated";
    /**
     * Pixel size of the preview surface, centred on the anchor in onLayout. For example, an anchor
     * at (540, 870) gives left 453, top 798, right 627 and bottom 942.
     */
    int previewWidth = 174;
    int previewHeight = 144;

    UserProfile userProfile1 = new UserProfile();
    /**
     * Goal values that addCircularView copies from the profile. A present key with a null goal
     * becomes 0, and a value of 0 turns the matching circle into a set-goal prompt.
     */
    Double sleep = 0.0;
    public CircularView circleviewCalories;
    public CircularView circleviewSleep;
    public CircularView circleviewSteps;
    Double caloriePerDay = 0.0;
    Double steps = 0.0;
    Double waterIntake = 0.0;
    Double sodiumIntake = 0.0 ;
    Double cholesterolIntake = 0.0;
    Double workoutDuration = 0.0;
    /**
     * Key for a program string saved elsewhere. After a profile fetch it replaces the profile's
     * program, but only when chooseProgram is true and a session exists.
     */
    private String PREF_GET_SELECTED_PROGRAM = "mGetSelectedProgram";
    /**
     * Read with a default of true, so the circles stay visible until this preference is written as
     * false.
     */
    private static final String PREF_SHOW_HEART_HEALTH_CIRCLES = "mShowHeartHealthCircles";
    private SharedPreferences prefs;
    private LinearLayout circleView;
    private RelativeLayout circleLayout;
    private LayoutInflater inflater;
    Session session;
    private TextView setUpHealthProgram;
    /**
     * Mirrors the mSelectedProgram preference; addOverlay and onResume refresh it.
     */
    private boolean chooseProgram;
    private ProgressDialog loading;
    /**
     * Request code for the setup activity opened by the set-up-health-program button; the result
     * goes to the host activity, not to this view.
     */
    private int REQUEST_CODE = 1005;
    private boolean showDialogFromBoarding;
    boolean appInstalled = false;
    private boolean cancelledProgram;
    private boolean changeGoal;
    /**
     * Set when the user taps a circle that still shows the set-goal prompt. onResume then shows
     * the progress bar, and the next successful profile fetch hides it.
     */
    private boolean hydrationGoal;
    private boolean stepsGoal;
    private boolean sleepGoal;
    private boolean workoutGoal;
    /**
     * True while the insight dialog is open. onResume and onRetrieved skip redrawing the circles
     * during that time, and the dialog's OK button redraws them.
     */
    boolean openDialogView = false;
    private boolean fromOnBoarding;
    /**
     * Host activity. The onboarding constructor passes it in; init resolves it from the context
     * otherwise.
     */
    private Activity act;
    private ViewGroup tabTransparent;
    private boolean selectedPrograms;
    public View circularView;
    boolean ishydrationClicked = false;
    /**
     * Centre point for the preview and the monitor, recomputed on every layout pass.
     */
    private Point anchorPoint;
    /**
     * -1 means not yet computed. onLayout sets it once to 180dp and then reuses it as the
     * monitor's half-size.
     */
    private int monitorR = -1;

    public MonitorViewNew monitor;
    public VideoView previewSurface;
    public View overlay;
    public View learnMeasure;
    public ViewAnimator viewAnimator;

    View btnPlaceHolder;
    /**
     * init sets this to GONE before addOverlay applies it to the circle layout. onResume changes
     * that layout's visibility only while this value is VISIBLE.
     */
    int circularViewVisibility;

    /**
     * Filled by onProductPurchased and read by updateReceiptToServer.
     */
    private String purchaseReceipt = "";
    private BillingProcessor mBillingProcessor;

    /**
     * Holds the purchased product id; updateReceiptToServer turns it into a duration.
     */
    private String subscriptionPeriod = "";
    /**
     * Price text and currency of the product being bought. purchaseProduct captures them from the
     * listing details so the purchase events can report them; they stay empty when no listing
     * matched.
     */
    private String mInAppPrice = "";
    private String mInAppCurrency = "";
    /**
     * Null until the billing processor has initialized while the device is online.
     */
    List<SkuDetails> skuDetails;
    /**
     * The two subscription ids filled in init; onBillingInitialized requests listing details for
     * both.
     */
    ArrayList<String> mProducts;
    AppEventsLogger mEventsLogger;
    /**
     * Parameter keys and the event name for the premium-select event logged in showAZBAlterMsg.
     */
    public static String PRODUCTID = "ProductID";
    public static String PREMIUM_SELECTED = "Premium selected";
    public static String SELECTION = "Selection";
    public static String SELECTION_SCREEN = "Selection Screen";
    public static String SCREEN = "screen";
    public static String APPLICATION_PREMIUM_SELECT_EVENT = "AA_Application Premium Select";
    /*This is icon settings icon component*/
    ImageView info, settings;
    /**
     * A new retriever is created on each onResume and registers this view as its listener.
     */
    private UserProfileRetriever userProfileRetriever;
    /**
     * Set by a successful profile fetch in onResume, or by onRetrieved while it is still null;
     * addCircularView reads the goals and the program from it.
     */
    private UserProfile mUserProfile;
    private boolean showHeartHealthCircles;
    private SettingsHelper mSettingsHelper;
    private CheckInsSyncServiceBinder mCheckInsSyncServiceBinder;
    private GoPremiumPresenter mGoPremiumPresenter;

    /**
     * Stays null when the view is built for onboarding, because only addOverlay assigns it;
     * onLayout checks it for null before hiding it.
     */
    View goPremiumView;


    /**
     * Only constructor that records onboarding. With onBoarding true, no overlay, circles or
     * premium presenter are built, and onLayout, onResume, onPause, onRetrieved and
     * resetPositioning check fromOnBoarding before using them.
     */
    public MainViewGroupNew(Activity act, boolean onBoarding) {

        super(act);
        this.act = act;
        fromOnBoarding = onBoarding;
        init();
    }

    /**
     * Leaves fromOnBoarding false, so this constructor and the attribute-set ones below build the
     * full overlay.
     */
    public MainViewGroupNew(Context context) {
        super(context);
        init();
    }

    public MainViewGroupNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainViewGroupNew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, which the annotation
     * marks.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MainViewGroupNew(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Counts Timestamp in days
     *
     * @param timestampInMilliseconds Represents timestamp in milliseconds from time `00:00:00`
     *                                on 1 January 1970
     * @param timestampTimezone       Represents timezone of the timestamp
     */
    protected static long countTimeStampInDays(long timestampInMilliseconds, TimeZone timestampTimezone) {
        // createNewCheckin uses this local-day count to build the remote id of a new check-in.
        return DateUtils.countTimestampInDaysFromTimestampInMilliseconds(
                timestampInMilliseconds,
                timestampTimezone
        );
    }

    /**
     * Starts the companion package's main activity explicitly by class name, marked as launched
     * from IHR and asking it to take the session. water wins over steps: it adds the hydration
     * extra and request code 101, steps adds its own extra and 103, and neither uses 105, so the
     * host's result handler can tell the three cases apart.
     */
    private void openApp(Activity activity, String appPackageName,boolean water,boolean steps){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setComponent(new ComponentName(appPackageName, "com.tellalio.android.argus.main_menu.MainActivity"));
        intent.putExtra(LAUNCHED_FROM, IHR);
        intent.putExtra("GetSessionFromIHR",true);
        if(water){
            intent.putExtra("openedFrom","hydration");
            activity.startActivityForResult(intent,101);
        }else if(steps){
            intent.putExtra("openedFrom","steps");
            activity.startActivityForResult(intent,103);
        }else{
            activity.startActivityForResult(intent,105);
        }
    }

    /**
     * Opens the companion package through its deep-link activity rather than its launcher. The
     * intent carries a custom-scheme URI whose authority selects sign-in handling and whose
     * LaunchedFrom parameter is IHR. Every goal circle with a set goal calls this when the package
     * is installed.
     */
    private void openApp(Activity activity, String appPackageName){
        Intent intent = new Intent();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("com.tellalio.android.argus");
        builder.authority("open-launcher-signin");
        builder.appendQueryParameter(LAUNCHED_FROM, IHR);

        intent.setData(builder.build());

        intent.setClassName(appPackageName, "com.tellalio.android.argus.deeplink.ParseDeepLinkActivity");
        activity.startActivity(intent);
    }


    /**
     * LAUNCHED_FROM and IHR form the extra and the query parameter that tell the companion package
     * where it was opened from; IHR is also the store referrer.
     */
    private static String CHECKIN_ID = "CheckinId";
    private static String CHECKIN_USERID = "Checkin_UserId";
    private static String LAUNCHED_FROM = "LaunchedFrom";
    private static String IHR = "IHR";
    private static int YEARLY_PERIOD = 365;


    /**
     * Every constructor ends here, and init() dereferences act at once; only the (Activity,
     * boolean) constructor sets it, so the other constructors take it from the view's context.
     */
    private void init() {
        if (act == null) {
            act = ContextUtils.findActivity(getContext());
        }
        // The layout inflater is taken from the activity, so every layout inflated here uses the
        // activity's context.
        inflater = act.getLayoutInflater();

        // A ViewFlipper whose only page is the transparent container from loadViews. It is added
        // first, so the overlay and the learn button added later draw above it.
        viewAnimator = new ViewFlipper(getContext());
        addView(viewAnimator);

        mSettingsHelper=new SettingsHelper(act);

        // Every preference flag read or written in this class lives in this private file.
        prefs = act.getSharedPreferences("IHR_Preferences", Context.MODE_PRIVATE);
        // Captured once here. The visibility and program checks in this class read this field,
        // while the receipt upload asks SessionController directly.
        session = SessionController.getDefaultSession();
        circularViewVisibility = View.GONE;
        // Onboarding builds no overlay, so the circles, icons, premium view and presenter stay
        // null in that mode.
        if (!fromOnBoarding){
            addOverlay(inflater);
        }
        // circularViewVisibility was just set to GONE, so the learn-measurement button is always
        // added. It opens the same info screen as the overlay's info icon.
        if(circularViewVisibility == View.GONE){
            learnMeasure = inflater.inflate(R.layout.ihr_learn_measure, null);
            Button learnMeasurementLayout = (Button) learnMeasure.findViewById(R.id.learnMeasurement);
            learnMeasurementLayout.setVisibility(VISIBLE);
            learnMeasure.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            learnMeasurementLayout.setOnClickListener(launchActivity(InstantHeartRateInfoActivity.class));
            addView(learnMeasure);
        }

        // Must run before the next lines, which add the preview surface and the monitor into the
        // container this call creates.
        loadViews();

        // The preview is added before the monitor, so the monitor draws over it. onLayout
        // positions both, because the container's own onLayout does nothing.
        previewSurface = new VideoView(getContext());
        tabTransparent.addView(previewSurface);

        monitor = new MonitorViewNew(getContext());
        tabTransparent.addView(monitor);

        mProducts = new ArrayList<>();

        // The AZB map supplies a comma-separated productIds string, and only its first two entries
        // are used, so it must hold at least two ids.
        HashMap<String, String> productIds = AZB.GetProductIds();
        if (productIds != null) {
            String[] splitData = productIds.get("productIds").split(",");
            mProducts.add(splitData[0]);
            mProducts.add(splitData[1]);
        } else {
            // Without the AZB map, these two built-in subscription ids are used in the same order.
            mProducts.add("com.fitnessbuddy.premium.argus.1m.10usd.trial.7d");
            mProducts.add("com.fitnessbuddy.premium.argus.1y.30usd.trial.7d");
        }

        // One logger instance, shared by every purchase, premium and program event in this class.
        mEventsLogger = AppEventsLogger.newLogger(getContext());
    }

    private void billingProcessorInitiated() {

        // Creates a new processor each time it is called. The handler writes purchase state into
        // this view's fields, and listing details become available only in onBillingInitialized.
        mBillingProcessor = new BillingProcessor(getContext(), "GOOGLE_PLAY_LICENSE_KEY_PLACEHOLDER", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, TransactionDetails details) {
                // The raw purchase data becomes the receipt uploaded below, and the product id is
                // stored as subscriptionPeriod for the duration lookup.
                purchaseReceipt = details.purchaseInfo.responseData;
                subscriptionPeriod = details.productId;

                // Price and currency come from purchaseProduct, so they are empty strings when
                // listing details were never loaded.
                Bundle parameters = new Bundle();
                parameters.putString(PRICE, mInAppPrice);
                parameters.putString(CURRENCY, mInAppCurrency);
                mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASES, parameters);

                Bundle eventParameters = new Bundle();
                eventParameters.putString(PRODUCT_CURRENCY, mInAppCurrency);
                eventParameters.putString(PRODUCT_ID, details.productId);
                eventParameters.putString(PRODUCT_REVENUE, mInAppPrice);
                mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_COMPLETE, eventParameters);
                // The upload runs after both events are logged; updateReceiptToServer keeps the
                // receipt pending until the server accepts it.
                updateReceiptToServer();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                // Only logs the owned products and subscriptions and records a restore event; no
                // premium state changes here.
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
            }

            @Override
            public void onBillingInitialized() {
                // Listing details are requested only when online. Offline, skuDetails keeps its
                // previous value, which is null on the first run, and purchaseProduct then reports
                // empty price and currency.
                if (InternetReachabilityManager.isOnline()) {
                    skuDetails = mBillingProcessor.getSubscriptionListingDetails(mProducts);
                }
            }
        });
    }

    @NonNull
    private <T extends Activity> View.OnClickListener launchActivity(Class<T> activityClass) {
        // Starts the given activity from the view's context without extras. The info icon, the
        // learn button and the settings icon all use this same factory.
        return v -> {
            Intent intent = new Intent(getContext(), activityClass);
            getContext().startActivity(intent);
        };
    }

    private void updateReceiptToServer() {
        // The duration is looked up from the product id. The receipt is saved as pending before
        // any network call, so it stays stored if the upload fails or no user is logged in.
        long duration = PremiumReceiptUploader.getDuration(subscriptionPeriod);
        UpdateReceipt updateReceipt = new UpdateReceipt(duration, RECEIPT_TYPE, subscriptionPeriod, purchaseReceipt);
        PremiumPurchaseActivity.setPendingReceipt(getContext(), updateReceipt.toString());

        // Uploads only for a logged-in user; otherwise the user is asked to activate an account
        // first.
        if (SessionController.isUserLoggedIn()) {
            API.getInstance().asyncCallRequest(new WorkoutPlanUpdateSubscribedReceiptRequest(updateReceipt.toString()),
                    new API.OnAPIAsyncResponse<WorkoutPlanUpdateSubscribedReceiptModel>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<WorkoutPlanUpdateSubscribedReceiptModel> request, WorkoutPlanUpdateSubscribedReceiptModel response) {
                            try {
                                // The pending receipt is cleared only after the server accepts it,
                                // and premium status is then checked again against the current
                                // session.
                                PremiumPurchaseActivity.setPendingReceipt(getContext(), null);
                                new PremiumStatusHandler().checkUserStatus(SessionController.getDefaultSession());
                                Log.i(LOG_TAG, "Recipt updation done successfully.");
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Exception in handling onAPIRequestSuccess - updateReceiptToServer ", e);
                            }
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<WorkoutPlanUpdateSubscribedReceiptModel> request,
                                                        APIException exception) {
                            try {
                                // The receipt stays pending here; the user sees only a generic
                                // error dialog.
                                Log.e(LOG_TAG, "onAPIRequestFailure while using WorkoutPlanUpdateSubscribedReceiptRequest : ", exception);
                                DialogUtils.showAlertDialog(getContext().getString(R.string.errorTitle), getContext().getString(R.string.errorMessage), getContext());
                            } catch (Exception e) {
                                Log.e(LOG_TAG, "Exception inside updateReceiptToServer : onAPIRequestFailure ", e);
                            }
                        }
                    });
        } else {
            // The dialog cannot be cancelled, so its activate button is the only way to close it.
            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setTitle(R.string.purchase_activate_title)
                    .setMessage(R.string.purchase_activate_text)
                    .setPositiveButton(R.string.purchase_activate_button_title, (dialogInterface, i) -> {
                        // Records the activation request before opening authentication with the
                        // overlay parameter.
                        prefs.edit().putBoolean(PREF_ACTIVATE_ACCOUNT, true).apply();
                        AuthenticationActivity.start(getContext(), AuthenticationActivity.Params.SHOW_OVERLAY);
                    })
                    .create();

            alertDialog.show();
        }
    }

    private void addOverlay(LayoutInflater inflater) {
        // Inflated without a parent, added as a child below, and placed by hand in onLayout 20dp
        // from the top at its measured height.
        overlay = inflater.inflate(R.layout.ihr_overlay, null);
        goPremiumView = overlay.findViewById(R.id.image_go_premium);
        btnPlaceHolder=overlay.findViewById(R.id.button_placeholder);

        // Drives the premium banner; this view forwards its own onResume and onPause to the
        // presenter.
        mGoPremiumPresenter = new GoPremiumPresenter(getContext(),goPremiumView);


        info = (ImageView)overlay.findViewById(R.id.img_info);
        settings =(ImageView) overlay.findViewById(R.id.img_settings);
        circleLayout=(RelativeLayout)overlay.findViewById(R.id.circleLayout);
        // The circle layout starts GONE, because circularViewVisibility is GONE at this point.
        circleLayout.setVisibility(circularViewVisibility);


        overlay.findViewById(R.id.img_info).setOnClickListener(launchActivity(InstantHeartRateInfoActivity.class));
        final View settings = overlay.findViewById(R.id.img_settings);
        // The local settings variable hides the field of the same name within this method. The
        // icon is locked briefly before the settings screen opens.
        settings.setOnClickListener(v -> {
            UiUtils.temporaryLockView(settings);
            launchActivity(InstantHeartRateSettingsActivity.class).onClick(settings);
        });

        setUpHealthProgram = (TextView) overlay.findViewById(R.id.setupHealthProgram);

        circleviewSleep = (CircularView) overlay.findViewById(R.id.circleviewSleep);
        circleviewCalories = (CircularView) overlay.findViewById(R.id.circleviewCalories);
        circleviewSteps = (CircularView) overlay.findViewById((R.id.circleviewSteps));
        // Cancelable spinner that onResume shows while it refetches the profile. A successful
        // fetch dismisses it, and so does a failed one when the progress bar exists.
        loading = new ProgressDialog(act);
        loading.setCancelable(true);
        loading.setMessage("loading...");
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        chooseProgram = prefs.getBoolean("mSelectedProgram", false);
        // Only onResume's fetch and onRetrieved assign mUserProfile, so during construction this
        // block has an effect only if a profile is already held.
        if (mUserProfile != null && mUserProfile.getHealthProgram() != null) {
            if (session != null) {
                setUpHealthProgram.setVisibility(GONE);
            } else {
                setUpHealthProgram.setVisibility(VISIBLE);
            }
        }
        // Opening the setup flow also logs the program-initiate event; addCircularView attaches
        // the same listener again.
        setUpHealthProgram.setOnClickListener(v -> {
            Intent intent = new Intent(act, InstantHeartRateSetUpActivity.class);
            act.startActivityForResult(intent, REQUEST_CODE);

            logProgramInitiateEvent();
        });
        addView(overlay);
        // Decides in each goal circle between the install dialog and opening the app. onResume
        // refreshes it, so installing the app from the store dialog takes effect on return.
        appInstalled = appInstalledOrNot("com.tellalio.android.argus");
    }

    /**
     * With AZB tab data, a dialog appears only if the data holds alertMsg, whose text becomes the
     * title; without tab data, the standard premium prompt appears. Yes in either dialog buys
     * AZB's product id, or opens the purchase screen when that id is null.
     */
    public void showAZBAlterMsg() {
        HashMap<String,Object> tabData = AZB.Get4thTab();
        if(tabData !=null) {

            if (tabData.containsKey("alertMsg")) {
                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(act);
                alertDialogBuilder.setTitle(tabData.get("alertMsg").toString());
                alertDialogBuilder.setNegativeButton(act.getString(R.string.action_no), (dialog, which) -> {
                    dialog.dismiss();
                });
                alertDialogBuilder.setPositiveButton(act.getString(R.string.action_yes), (dialog, which) -> {
                    dialog.dismiss();

                    purchaseProduct(AZB.getProductId() == null ? "" : AZB.getProductId());
                });
                android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(act);
            alertDialogBuilder.setTitle(act.getString(R.string.premium_feature_text));
            alertDialogBuilder.setNegativeButton(act.getString(R.string.action_no), (dialog, which) -> {
                dialog.dismiss();
            });
            alertDialogBuilder.setPositiveButton(act.getString(R.string.action_yes), (dialog, which) -> {
                dialog.dismiss();

                purchaseProduct(AZB.getProductId() == null ? "" : AZB.getProductId());
            });
            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        // The premium-select event is logged even when the tab data has no alertMsg and no dialog
        // was shown.
        Bundle parameters = new Bundle();
        parameters.putString(SCREEN, "AZB4thTabUnlock");
        parameters.putString(PREMIUM_SELECTED, "true");
        parameters.putString(SELECTION_SCREEN, "GoalsPremiumFunnel");
        parameters.putString(PRODUCTID, AZB.getProductId());
        mEventsLogger.logEvent(APPLICATION_PREMIUM_SELECT_EVENT, parameters);

        // The processor is built after the dialog is shown but before any of its buttons can be
        // handled on the main thread, so a Yes tap finds it; listing details arrive later, once
        // billing initializes.
        billingProcessorInitiated();
    }

    void purchaseProduct(String identifier) {
        // An empty id means AZB gave no product, so the generic purchase screen opens instead of
        // the billing flow.
        if (identifier.length() > 0) {
            // listing details stay null until billing is initialized online
            for (int i = 0; skuDetails != null && i < skuDetails.size(); i++) {
                // Case-insensitive match against the listed ids. The first match supplies price
                // and currency and logs the initiated event; with no match, the earlier price and
                // currency remain.
                if (identifier.equalsIgnoreCase(skuDetails.get(i).productId)) {
                    mInAppPrice = skuDetails.get(i).priceText;
                    mInAppCurrency = skuDetails.get(i).currency;
                    Bundle parameter = new Bundle();
                    parameter.putString(PRODUCT_ID, skuDetails.get(i).productId);
                    mEventsLogger.logEvent(FACEBOOK_EVENT_PURCHASE_INITIATED, parameter);
                    break;
                }
            }
            if (identifier != null) {
                Bundle parameters = new Bundle();
                parameters.putString(PRICE, mInAppPrice);
                parameters.putString(CURRENCY, mInAppCurrency);
                parameters.putString(DESCRIPTION, RECEIPT_TYPE);
                mEventsLogger.logEvent(FACEBOOK_EVENT_ADDTOCART, parameters);
                // Subscribes through the processor that showAZBAlterMsg created; the outcome
                // arrives in onProductPurchased.
                mBillingProcessor.subscribe(act, identifier);
            }
        } else {
            // Reached only when AZB supplies no product id.
            PremiumPurchaseActivity.start(act);
        }
    }

    /**
     * Tags the program-initiate event with the heart-health type; both setup-button listeners log
     * it.
     */
    private void logProgramInitiateEvent() {
        Bundle parameter = new Bundle();
        parameter.putString(TYPE, HEART_HEALTH);
        mEventsLogger.logEvent(HEALTH_PROGRAM_INITIATE, parameter);
    }

    /**
     * Fills the three goal circles from mUserProfile. Each goal value picks between a set-goal
     * prompt and a progress circle, and the health program picks which metric each circle shows.
     * It needs the circle views from addOverlay, so every caller skips it during onboarding.
     */
    private void addCircularView(View view, LayoutInflater inflater) {

        // With a null view, a fresh overlay is inflated only to find circleView; the circle fields
        // still point into the overlay built by addOverlay.
        if (view == null)
            view = inflater.inflate(R.layout.ihr_overlay, null);

        circleView = (LinearLayout) view.findViewById(R.id.circleView);
        circleView.setVisibility(VISIBLE);

        // Sets the same setup listener as addOverlay, again on every call.
        if (setUpHealthProgram != null) {
            setUpHealthProgram.setOnClickListener(v -> {
                Intent intent = new Intent(act, InstantHeartRateSetUpActivity.class);
                act.startActivityForResult(intent, REQUEST_CODE);
                logProgramInitiateEvent();
            });
        }

        if (mUserProfile != null) {
            // Goals are keyed by check-in type. A present key with a null goal counts as 0, and a
            // missing key keeps the value from an earlier call.
            if (mUserProfile.getGoals2().containsKey("sleepreport")) {
                sleep = mUserProfile.getGoals2().get("sleepreport").getGoal();
                if (sleep == null)
                    sleep = 0.0;
            }

            if (mUserProfile.getGoals2().containsKey("consumedcalories")) {
                caloriePerDay = mUserProfile.getGoals2().get("consumedcalories").getGoal();
                if (caloriePerDay == null)
                    caloriePerDay = 0.0;
            }

            if (mUserProfile.getGoals2().containsKey("steps")) {
                steps = mUserProfile.getGoals2().get("steps").getGoal();
                if (steps == null)
                    steps = 0.0;
            }

            // drink-water and activity-workout goals are read the same way as the others.
            if (mUserProfile.getGoals2().containsKey("drink-water")) {
                waterIntake = mUserProfile.getGoals2().get("drink-water").getGoal();
                if (waterIntake == null)
                    waterIntake = 0.0;
            }

            if (mUserProfile.getGoals2().containsKey("activity-workout")) {
                workoutDuration = mUserProfile.getGoals2().get("activity-workout").getGoal();
                if (workoutDuration == null)
                    workoutDuration = 0.0;
            }

            // Sodium and cholesterol targets come from local preferences rather than from the
            // profile, and are 0 when unset.
            Float sodiumValue = prefs.getFloat("mSodiumValue", 0);
            Float cholesterolValue = prefs.getFloat("mCholesterolValue", 0);

            // Widening from float to double; for example, a stored 2300.0f becomes 2300.0.
            sodiumIntake = (double) sodiumValue;
            cholesterolIntake = (double) cholesterolValue;

            // The three program checks are separate ifs, but they compare against distinct
            // strings, so at most one runs. The steps circle further down is set up for any
            // non-null program, including unknown ones.
            if (mUserProfile.getHealthProgram() != null) {
                // The lose-weight program shows calories, sleep and steps.
                if (mUserProfile.getHealthProgram().equalsIgnoreCase("__lose_weight")) {

                    showCaloriesCircle();

                    // A circle that last showed a different check-in type is reset to 0, so its
                    // old value does not appear under the new title. A null type means nothing has
                    // been shown yet.
                    if (circleviewSleep.getCheckinType() != null) {
                        if (!circleviewSleep.getCheckinType().equalsIgnoreCase("sleepreport")) {
                            circleviewSleep.setValue(0f);
                            circleviewSleep.setText("0");
                        }
                    }

                    circleviewSleep.setTitle(getContext().getString(R.string.sleep_title));
                    circleviewSleep.setSpinBarColor(ContextCompat.getColor(act, R.color.sleep_color));
                    // With no sleep goal, the circle becomes a prompt. Tapping it sets sleepGoal
                    // while the text still reads as the prompt, and opens goal setting for
                    // sleepreport.
                    if (sleep.doubleValue() == 0) {
                        circleviewSleep.setText(getResources().getString(R.string.set_goal));
                        circleviewSleep.setTextValue("");
                        circleviewSleep.setType("",null,"");
                        circleviewSleep.setOnClickListener(v -> {
                            if (circleviewSleep.getText().equalsIgnoreCase(getResources().getString(R.string.set_goal))) {
                                sleepGoal = true;
                            }
                            GoalSettingActivity.start(act, "sleepreport",null,true);
                        });

                    } else {
                        // With a goal set, the goal becomes the circle's maximum, and a tap opens
                        // the companion app or the install dialog.
                        circleviewSleep.setType("sleepreport",null,"");
                        circleviewSleep.setMaxValue(sleep.floatValue());
                        circleviewSleep.setOnClickListener(v -> {

                            if (!appInstalled) {
                                showDialog();
                            } else {
                                openApp(act, "com.tellalio.android.argus");
                            }

                        });
                        // Chooses integer or one-decimal text from the digits after the point in
                        // the double's string form: 8.0 gives "0" and shows of 8, 7.5 gives "5"
                        // and shows of 7.5, and 7.05 gives "05" and shows of 7.
                        if(sleep.toString().split("\\.")[1].startsWith("0")) {
                            circleviewSleep.setTextValue(String.format("of %d", sleep.intValue()));
                        }else{
                            NumberFormat.getInstance().setMaximumFractionDigits(1);
                            circleviewSleep.setTextValue(String.format("of %.1f", sleep));
                        }
                        // Shows 0 when no check-in is loaded, and also when one is loaded but the
                        // companion app is not installed.
                        if (circleviewSleep.getCheckin() == null) {
                            circleviewSleep.setText("0");
                        }
                        if (circleviewSleep.getCheckin() != null) {
                            if (!appInstalled)
                                circleviewSleep.setText("0");
                        }
                    }

                    circleviewSteps.setTitle(getContext().getString(R.string.steps_title));
                    circleviewSteps.setSpinBarColor(ContextCompat.getColor(act, R.color.radio_color));

                }
                // The vitals program shows cholesterol in the calories circle and sodium in the
                // sleep circle, each typed as consumedcalories with a food-intake value.
                if (mUserProfile.getHealthProgram().equalsIgnoreCase("__monitor_your_vitals")) {

                    // The reset runs only when both values are non-null, the type is not
                    // consumedcalories and the food value is not cholesterol.
                    if (circleviewCalories.getCheckinType() != null && circleviewCalories.getFoodIntakeValue() != null) {
                        if (!circleviewCalories.getCheckinType().equalsIgnoreCase(
                                "consumedcalories")
                                && !circleviewCalories.getFoodIntakeValue().equalsIgnoreCase("cholesterol")) {
                            circleviewCalories.setValue(0f);
                            circleviewCalories.setText("0");
                        }
                    }

                    circleviewCalories.setTitle(getContext().getString(R.string.cholesterol_title_text));
                    circleviewCalories.setSpinBarColor(ContextCompat.getColor(act, R.color.go_premium));
                    if (cholesterolIntake.doubleValue() == 0) {
                        circleviewCalories.setText(getResources().getString(R.string.set_goal));
                        circleviewCalories.setTextValue("");
                        circleviewCalories.setType("",null,"cholesterol");
                        circleviewCalories.setOnClickListener(v -> {
                            // A calorie goal below 1 sends the user to goal weight setup first;
                            // the flags passed here differ from the sodium circle's.
                            if (caloriePerDay < 1) {
                                GoalWeightSetupActivity.start(act, true, true, false);
                            } else {
                                Intent intent = new Intent(act, CholesterolActivity.class);
                                intent.putExtra("SHOW_ONLY_CHOLESTEROL", true);
                                act.startActivity(intent);
                            }
                        });
                    } else {
                        circleviewCalories.setType("consumedcalories",null,"cholesterol");
                        // %d takes the truncated intValue, so a cholesterol target of 299.9 shows
                        // of 299.
                        circleviewCalories.setTextValue(String.format("of %d", cholesterolIntake.intValue()));
                        circleviewCalories.setMaxValue(cholesterolIntake.floatValue());
                        circleviewCalories.setOnClickListener(v -> {
                            if (!appInstalled) {
                                showDialog();
                            } else {
                                openApp(act, "com.tellalio.android.argus");
                            }
                        });
                        if (circleviewCalories.getCheckin() == null) {
                            circleviewCalories.setText("0");
                        }
                        if (circleviewCalories.getCheckin() != null) {
                            if (!appInstalled)
                                circleviewCalories.setText("0");
                        }
                    }


                    // Same reset rule as the cholesterol circle, using sodium as the food value.
                    if (circleviewSleep.getCheckinType() != null && circleviewSleep.getFoodIntakeValue() != null) {
                        if (!circleviewSleep.getCheckinType().equalsIgnoreCase(
                                "consumedcalories")
                                && !circleviewSleep.getFoodIntakeValue().equalsIgnoreCase("sodium")) {
                            circleviewSleep.setValue(0f);
                            circleviewSleep.setText("0");
                        }
                    }

                    circleviewSleep.setTitle(getContext().getString(R.string.sodium_title_text));
                    circleviewSleep.setSpinBarColor(ContextCompat.getColor(act, R.color.sodium_water_spin_color));
                    // A sodium target of 0 gives the prompt, which opens weight setup or the
                    // sodium screen depending on the calorie goal.
                    if (sodiumIntake.doubleValue() == 0) {
                        circleviewSleep.setText(getResources().getString(R.string.set_goal));
                        circleviewSleep.setTextValue("");
                        circleviewSleep.setType("",null,"sodium");
                        circleviewSleep.setOnClickListener(v -> {
                            if (caloriePerDay < 1) {
                                GoalWeightSetupActivity.start(act, true, false, true);
                            } else {
                                Intent intent = new Intent(act, SodiumActivity.class);
                                act.startActivity(intent);
                            }
                        });
                    } else {
                        // Sodium is typed as consumedcalories with a sodium food value, and its
                        // preference value becomes the maximum.
                        circleviewSleep.setType("consumedcalories",null,"sodium");
                        circleviewSleep.setMaxValue(sodiumIntake.floatValue());
                        circleviewSleep.setTextValue(String.format("of %d", sodiumIntake.intValue()));
                        circleviewSleep.setOnClickListener(v -> {
                            if (!appInstalled) {
                                showDialog();
                            } else {
                                openApp(act, "com.tellalio.android.argus");
                            }
                        });
                        if (circleviewSleep.getCheckin() == null) {
                            circleviewSleep.setText("0");
                        }
                        if (circleviewSleep.getCheckin() != null) {
                            if (!appInstalled)
                                circleviewSleep.setText("0");
                        }
                    }

                    circleviewSteps.setTitle(getContext().getString(R.string.steps_title));
                    circleviewSteps.setSpinBarColor(ContextCompat.getColor(act, R.color.radio_color));

                }
                // The get-active program shows calories, steps, and workout duration in the sleep
                // circle, typed as activity with the workout kind.
                if (mUserProfile.getHealthProgram().equalsIgnoreCase("__get_active")) {

                    showCaloriesCircle();

                    if (circleviewSleep.getCheckinType() != null) {
                        if (!circleviewSleep.getCheckinType().equalsIgnoreCase("activity")) {
                            circleviewSleep.setValue(0f);
                            circleviewSleep.setText("0");
                        }
                    }

                    // The title is a literal string here, unlike the resource titles of the other
                    // circles.
                    circleviewSleep.setTitle("WORKOUT");
                    circleviewSleep.setSpinBarColor(ContextCompat.getColor(act, R.color.workout_spin_color));
                    if (workoutDuration.doubleValue() == 0) {
                        circleviewSleep.setText(getResources().getString(R.string.set_goal));
                        circleviewSleep.setTextValue("");
                        circleviewSleep.setType("",null,"");
                        circleviewSleep.setOnClickListener(v -> {
                            if (circleviewSleep.getText().equalsIgnoreCase(getResources().getString(R.string.set_goal))) {
                                workoutGoal = true;
                            }
                            GoalSettingActivity.start(act, "activity", "workout",true);
                        });
                    } else {
                        circleviewSleep.setType("activity", "workout","");
                        circleviewSleep.setMaxValue(workoutDuration.floatValue());
                        circleviewSleep.setTextValue(String.format("of %d", workoutDuration.intValue()));
                        circleviewSleep.setOnClickListener(v -> {

                            if (!appInstalled) {
                                showDialog();
                            } else {
                                openApp(act, "com.tellalio.android.argus");
                            }
                        });
                        if (circleviewSleep.getCheckin() == null) {
                            circleviewSleep.setText("0");
                        }
                        if (circleviewSleep.getCheckin() != null) {
                            if (!appInstalled)
                                circleviewSleep.setText("0");
                        }
                    }

                    circleviewSteps.setTitle(getContext().getString(R.string.steps_title));
                    circleviewSteps.setSpinBarColor(ContextCompat.getColor(act, R.color.radio_color));

                }
                // The steps circle, shared by every program. A zero goal gives the prompt;
                // otherwise the circle's own steps data decides whether 0 is shown.
                if (steps.doubleValue() == 0) {
                    circleviewSteps.setText(getResources().getString(R.string.set_goal));
                    circleviewSteps.setTextValue("");
                    circleviewSteps.setType("",null,"");
                    circleviewSteps.setOnClickListener(v -> {
                        if (circleviewSteps.getText().equalsIgnoreCase(getResources().getString(R.string.set_goal))) {
                            stepsGoal = true;
                        }
                        GoalSettingActivity.start(act, "steps", null,true);
                    });
                } else {
                    circleviewSteps.setType("steps",null,"");
                    // The steps service is called only when a steps goal exists, and before the
                    // maximum and text are set.
                    circleviewSteps.callStepsService();
                    circleviewSteps.setMaxValue(steps.floatValue());
                    circleviewSteps.setTextValue(String.format("of %d", steps.intValue()));
                    circleviewSteps.setOnClickListener(v -> {
                        if (!appInstalled) {
                            showDialog();
                        } else {
                            openApp(act, "com.tellalio.android.argus");
                        }
                    });
                    if (circleviewSteps.getStepsCheckInData() == null) {
                        circleviewSteps.setText("0");
                    }
                    if (circleviewSteps.getStepsCheckInData() != null) {
                        if (!appInstalled)
                            circleviewSteps.setText("0");
                    }

                }


            }
        }
        // The typefaces are applied whether or not a profile is held, so this part also needs the
        // overlay's circles. A null path or a failed load keeps the default face.
        String customTypeface = getResources().getString(R.string.font_path_league_gothic_regular);
        String customTypefaceLabelTitle = getResources().getString(R.string.font_path_roboto_regular);
        if (customTypeface != null) {
            Typeface typeface = TextUtils.loadTypefaceFromAssets(act, customTypeface);
            if (typeface != null) {
                circleviewSleep.setTextTypeface(typeface);
                circleviewCalories.setTextTypeface(typeface);
                circleviewSteps.setTextTypeface(typeface);
            }
        }

        if (customTypefaceLabelTitle != null) {
            Typeface typeface = TextUtils.loadTypefaceFromAssets(act, customTypefaceLabelTitle);
            if (typeface != null) {
                circleviewSleep.setTextTypefaceTitleLabel(typeface);
                circleviewCalories.setTextTypefaceTitleLabel(typeface);
                circleviewSteps.setTextTypefaceTitleLabel(typeface);
            }
        }

    }

    /**
     * Shared by the lose-weight and get-active programs. It shows the daily calorie goal, or, when
     * that goal is 0, a prompt that opens goal weight setup.
     */
    private void showCaloriesCircle() {
        if (circleviewCalories.getCheckinType() != null) {
            if (!circleviewCalories.getCheckinType().equalsIgnoreCase("consumedcalories")) {
                circleviewCalories.setValue(0f);
                circleviewCalories.setText("0");
            }
        }

        circleviewCalories.setTitle(getContext().getString(R.string.calories_title));
        circleviewCalories.setSpinBarColor(ContextCompat.getColor(act, R.color.go_premium));
        if (caloriePerDay.doubleValue() == 0) {
            circleviewCalories.setText(getResources().getString(R.string.set_goal));
            circleviewCalories.setTextValue("");
            circleviewCalories.setType("",null,"");
            circleviewCalories.setOnClickListener(v -> GoalWeightSetupActivity.start(act, true));
        } else {
            circleviewCalories.setType("consumedcalories",null,"");
            circleviewCalories.setTextValue(String.format("of %d", caloriePerDay.intValue()));
            circleviewCalories.setMaxValue(caloriePerDay.floatValue());
            circleviewCalories.setOnClickListener(v -> {
                if (!appInstalled) {
                    showDialog();
                } else {
                    openApp(act, "com.tellalio.android.argus");
                }
            });
            if (circleviewCalories.getCheckin() == null) {
                circleviewCalories.setText("0");
            }
            if (circleviewCalories.getCheckin() != null) {
                if (!appInstalled)
                    circleviewCalories.setText("0");
            }
        }

    }

    /**
     * Builds a live check-in for today with value 0, writes it to a file, asks the sync service to
     * insert it, and opens its detail screen. Only drink and steps produce a check-in, and the two
     * callers pass only those.
     */
    private void createNewCheckin(String checkinType) {

        // The day count in the local time zone feeds the remote id.
        Calendar localCalendar = GregorianCalendar.getInstance(Locale.getDefault());
        long todayTimestampInDays = countTimeStampInDays(
                localCalendar.getTimeInMillis(),
                localCalendar.getTimeZone()
        );
        long mTimeStamp = System.currentTimeMillis();
        long mMaxEndTime;
        long mEndTime;
        // End of today is 23:59:59.999 local time, and the end time is the earlier of that and
        // now. That is now, so start, end and timestamp are equal and seconds comes out as 0.
        localCalendar.setTimeInMillis(mTimeStamp);
        localCalendar.set(Calendar.MILLISECOND, 999);
        localCalendar.set(Calendar.HOUR_OF_DAY, 23);
        localCalendar.set(Calendar.MINUTE, 59);
        localCalendar.set(Calendar.SECOND, 59);
        mMaxEndTime = localCalendar.getTimeInMillis();
        mEndTime = Math.min(mMaxEndTime, mTimeStamp);
        double seconds = (mEndTime - mTimeStamp) / 1000L;
        // Drink check-ins carry water as their kind; steps check-ins carry none.
        CheckIn checkIn = null;
        if (checkinType.equalsIgnoreCase("drink"))
            checkIn = new CheckIn("drink", "water");
        else if (checkinType.equalsIgnoreCase("steps"))
            checkIn = new CheckIn("steps", null);
        String remoteId = APIObjectUtils.generateStepsRemoteId(todayTimestampInDays);
        checkIn.setProperty("remoteid", remoteId);
        checkIn.setTimestamp(mEndTime);
        checkIn.setStart(mTimeStamp);
        checkIn.setEnd(mEndTime);
        checkIn.setLive(true);
        checkIn.setValue(0d);

        checkIn.setSteps(0);
        checkIn.setVersion(0);
        checkIn.setDuration(seconds);
        // The user id is added only when a session exists, and any exception from reading it is
        // caught, so the check-in is still written.
        try {
            if (session != null) {
                checkIn.setProperty("user_id", session.getUserId());
            }
        }catch (Exception e){

        }

        // The service receives the file URI, not the object. A null URI skips the insert, but the
        // detail screen still opens.
        Uri uri = CheckInsSyncService.writeCheckInToFile(checkIn);
        if (uri != null) {
            Intent intent = new Intent(act, CheckInsSyncService.class);
            intent.putExtra("ACTION TYPE", "INSERT");
            intent.putExtra("CHECK INS FILE URI KEY", uri);
            act.startService(intent);
        }
        // Opens the detail screen with the check-in built in memory here.
        CheckinDetailActivity.start(checkIn);
    }

    /**
     * Opens the check-in list held by the calories circle when that circle has a check-in and a
     * non-empty list; otherwise creates a new drink check-in.
     */
    public void showHydrationDetails() {

        if (circleviewCalories.getCheckin() != null && circleviewCalories.getCheckInsList() != null && circleviewCalories.getCheckInsList().size() > 0) {
            CheckinDetailActivity.start(circleviewCalories.getCheckInsList());
        } else {
            createNewCheckin("drink");
        }

    }


    /**
     * Prefers the circle's steps check-in, then its steps data, and creates a new steps check-in
     * only when neither exists.
     */
    public void showStepsDetails() {

        if (circleviewSteps.getStepsCheckIn() != null) {
            CheckinDetailActivity.start(circleviewSteps.getStepsCheckIn());
        } else if (circleviewSteps.getStepsCheckInData() != null) {
            CheckinDetailActivity.start(circleviewSteps.getStepsCheckInData());
        } else {
            createNewCheckin("steps");
        }
    }

    private void loadViews() {
        // An anonymous ViewGroup whose onLayout does nothing, so its children get only the
        // positions this class's onLayout gives them.
        tabTransparent = new ViewGroup(getContext()) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
            }
        };
        // Colour 0 is fully transparent, so the flipper page hides nothing beneath it.
        tabTransparent.setBackgroundColor(0);
        viewAnimator.addView(tabTransparent, TabViews.VIEW_TRANSPARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only logs the sizes and the mode names before the normal FrameLayout measure; the map
        // turns each mode constant into a label.
        Log.v(LOG_TAG, String.format("w: %s | h: %s",
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)));

        {
            int msm_h = MeasureSpec.getMode(heightMeasureSpec);
            int msm_w = MeasureSpec.getMode(widthMeasureSpec);
            HashMap<Integer, String> msm = new HashMap<>();
            msm.put(MeasureSpec.AT_MOST, "AT_MOST");
            msm.put(MeasureSpec.EXACTLY, "EXACTLY");
            msm.put(MeasureSpec.UNSPECIFIED, "UNDEFINED");
            Log.v(LOG_TAG, "msm_h: " + msm.get(msm_h));
            Log.v(LOG_TAG, "msm_w: " + msm.get(msm_w));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Size taken from the first layout that has a non-zero width and height, and kept from then
     * on, so later resizes do not move the anchor.
     */
    int w, h;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (this.w == 0 || this.h == 0) {
            this.w = r - l;
            this.h = b - t;
        }

        int y = 0;
        int h = this.h;

        anchorPoint = new Point();
        // The anchor is centred horizontally on the stored width.
        anchorPoint.x = w / 2;
        // Anchor y sits 30dp above the centre in most cases. Inside MainActivity it sits 83dp
        // above with the pager, or 45dp with a banner ad and 30dp without. With h = 1920 and
        // dp2px(30) returning 90, y is 960 - 90 = 870.
        if(act.getApplicationContext().getPackageName().equalsIgnoreCase("com.tellalio.instantheartrate.full")
                || act.getApplicationContext().getPackageName().equalsIgnoreCase("com.tellalio.android.argus")){
            anchorPoint.y = this.h / 2-Utils.getInstance(getContext()).dp2px(30);
        } else if(act instanceof HeartRateResolverActivity) {
            anchorPoint.y = this.h / 2 - Utils.getInstance(getContext()).dp2px(30);
        }else if(act instanceof MainActivity) {
            if (((MainActivity) act).showPager) {
                anchorPoint.y = this.h / 2 - Utils.getInstance(getContext()).dp2px(83);
            }else {
                anchorPoint.y = this.h / 2 - Utils.getInstance(getContext()).dp2px(((MainActivity) act).hasBannerAd() ? 45 : 30);
            }
        } else {
            anchorPoint.y = this.h / 2 - Utils.getInstance(getContext()).dp2px(30);
        }

        // Computed once and kept; the monitor's size does not follow later layouts.
        if (monitorR == -1) {
            monitorR = Utils.getInstance(getContext()).dp2px(180);
        }


        // The container is the flipper's only page, so the overlay is placed on every layout
        // unless the view is for onboarding.
        if (viewAnimator.getDisplayedChild() == TabViews.VIEW_TRANSPARENT) {
            int top = y + Utils.getInstance(getContext()).dp2px(20);

            if (!fromOnBoarding) {
                overlay.layout(l, top, r, top + overlay.getMeasuredHeight());
            }

        }

        previewSurface.layout(anchorPoint.x - previewWidth / 2,
                anchorPoint.y - previewHeight / 2,
                anchorPoint.x + previewWidth / 2,
                anchorPoint.y + previewHeight / 2);


        // The container spans from 12dp above the top down to 50dp above the bottom; adHeight is 0
        // here, so nothing more is subtracted.
        int bottom = h - Utils.getInstance(getContext()).dp2px(50);
        int adHeight = 0;
        int ad_top = h - Utils.getInstance(getContext()).dp2px(50);

        if (adHeight == 0) {
            adHeight = 0;
            bottom -= adHeight;
        } else {
            ad_top -= adHeight;
        }

        layoutViews(l, Utils.getInstance(getContext()).dp2px(-12), r, bottom);

        // The monitor is a square with side 2 * monitorR centred on the anchor, drawn over the
        // preview because it was added later.
        monitor.layout(anchorPoint.x - monitorR,anchorPoint.y - monitorR,
                anchorPoint.x + monitorR, anchorPoint.y + monitorR);
        // On medium-sized screens the premium view is hidden on every layout pass.
        if (Utils.isMediumSizedScreen(getContext())) {
            if (goPremiumView != null)
                goPremiumView.setVisibility(GONE);
        }

    }


    /**
     * Repositions the overlay controls for the host app. For the first two packages, an
     * onboarding view is left as it is. The third package changes the layout only inside a
     * MainActivity showing the pager. Any other package is left unchanged.
     */
    public void resetPositioning() {

        if(act.getApplicationContext().getPackageName().equalsIgnoreCase("com.tellalio.instantheartrate.full")){
            if(!fromOnBoarding) {
                adjustAtNormalPosition();
            }

        } else if(act.getApplicationContext().getPackageName().equalsIgnoreCase("com.tellalio.android.argus")) {
            if (!fromOnBoarding) adjustAtNormalPosition();
        } else if(act.getApplicationContext().getPackageName().equalsIgnoreCase("si.modula.android.instantheartrate")) {
            if (!fromOnBoarding) {

                if (act instanceof MainActivity) {
                    if (((MainActivity) act).showPager) {
                        btnPlaceHolder.setVisibility(VISIBLE);
                        // Pager layout: the icons shrink to 50x20dp, the circles sit 130dp above
                        // the bottom (110dp on medium screens, where the premium view is also
                        // hidden), and the premium view moves to 15dp from the top.
                        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(Utils.getInstance(act).dp2px(50), Utils.getInstance(act).dp2px(20));

                        info.setLayoutParams(parms);
                        RelativeLayout.LayoutParams settingsParams = new RelativeLayout.LayoutParams(Utils.getInstance(act).dp2px(50), Utils.getInstance(act).dp2px(20));
                        settings.setLayoutParams(settingsParams);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleLayout.getLayoutParams();
                        // The existing params are changed in place and then set back, so the new
                        // rule and margins take effect on the next layout.
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        params.setMargins(0, 0, 0, Utils.getInstance(act).dp2px(130));

                        if (Utils.isMediumSizedScreen(getContext())) {
                            params.setMargins(0, 0, 0, Utils.getInstance(act).dp2px(110));
                            goPremiumView.setVisibility(GONE);
                        }
                        circleLayout.setLayoutParams(params);

                        // Only the margins change; the cast requires the premium view to sit in a
                        // RelativeLayout inside the overlay.
                        RelativeLayout.LayoutParams paramsValue = (RelativeLayout.LayoutParams) goPremiumView.getLayoutParams();
                        paramsValue.setMargins(0, Utils.getInstance(act).dp2px(15), Utils.getInstance(act).dp2px(22), 0);
                        goPremiumView.setLayoutParams(paramsValue);
                    } else {
                        adjustAtNormalPosition();
                    }
                }
            }
        }

    }

    /**
     * Must be forwarded by the host. It refreshes the installed flag and the preference flags,
     * refetches the profile when a cancel, local-selection or goal-change flag is set, may open
     * the insight dialog, and finally starts a retrieval whose callback redraws the circles.
     */
    public void onResume() {
        if(!fromOnBoarding){
            mGoPremiumPresenter.onResume();
        }

        // Checked again on every resume, so a package installed from the store dialog is seen on
        // return.
        appInstalled = appInstalledOrNot("com.tellalio.android.argus");

        chooseProgram = prefs.getBoolean("mSelectedProgram", false);

        showDialogFromBoarding = prefs.getBoolean(PREF_ONBOARDING, false);

        cancelledProgram = prefs.getBoolean(PREF_CANCELLED_PROGRAM, false);

        changeGoal = prefs.getBoolean(PREF_CHANGE_GOAL,false);

        selectedPrograms = prefs.getBoolean(PREF_SELECTED_LOCAL_PROGRAM,false);

        // Empty when unset. It is written into the profile only after a fetch, when chooseProgram
        // is true and a session exists.
        String getSelectedProgram = prefs.getString(PREF_GET_SELECTED_PROGRAM,"");

        showHeartHealthCircles = prefs.getBoolean(PREF_SHOW_HEART_HEALTH_CIRCLES, true);
        // Takes effect only while circularViewVisibility is VISIBLE. INVISIBLE keeps the circles'
        // space in the layout, unlike GONE.
        if (circleLayout != null && circularViewVisibility == View.VISIBLE) {
            if (showHeartHealthCircles) {
                circleLayout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                circleLayout.setVisibility(RelativeLayout.INVISIBLE);
            }
        }


        if (setUpHealthProgram != null && mUserProfile != null) {
            // The second check decides the final visibility: the button hides only when the
            // profile has a non-empty program and a session exists.
            if (chooseProgram && session == null) {
                setUpHealthProgram.setVisibility(VISIBLE);
            }

            if (mUserProfile.getHealthProgram() != null && !mUserProfile.getHealthProgram().equalsIgnoreCase("") && session != null) {
                setUpHealthProgram.setVisibility(GONE);
            } else {
                setUpHealthProgram.setVisibility(VISIBLE);
            }

        }


        // Looked up in this view's tree. It is shown while a goal tap is pending and hidden when
        // the fetch finishes.
        ProgressBar progressLayout = (ProgressBar) findViewById(R.id.progressView);
        if (sleepGoal || workoutGoal || stepsGoal || hydrationGoal ) {
            progressLayout.setVisibility(View.VISIBLE);
        }

        // A fetch runs only after one of these flags was raised. On success all three are cleared,
        // so the next resume skips the fetch unless they are set again.
        if (cancelledProgram || selectedPrograms || changeGoal) {
            if (loading != null) loading.show();
            API.getInstance().asyncCallRequest(new UserProfileRequest(), new API.OnAPIAsyncResponse<UserProfile>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<UserProfile> request, UserProfile response) {

                    // A null response leaves the flags set, so the fetch runs again on the next
                    // resume.
                    if (response != null) {
                        if (loading != null) loading.dismiss();
                        prefs.edit().putBoolean(PREF_CANCELLED_PROGRAM, false).apply();
                        prefs.edit().putBoolean(PREF_SELECTED_LOCAL_PROGRAM, false).apply();
                        prefs.edit().putBoolean(PREF_CHANGE_GOAL, false).apply();
                        // The fresh profile replaces the globally held copy, the settings copy and
                        // this view's own before the circles are redrawn.
                        UserProfileManager.setLoggedUserProfile(response);
                        mSettingsHelper.setUserProfile(response);
                        mUserProfile = response;
                        if (progressLayout != null)
                            progressLayout.setVisibility(View.GONE);

                        // A program chosen locally is written into the profile, the
                        // mSelectedProgram flag is cleared, and the profile sync service is
                        // started from the application context with an Update action.
                        if (chooseProgram && session != null) {
                            mUserProfile.setHealthProgram(getSelectedProgram);
                            mSettingsHelper.setUserProfile(mUserProfile);
                            prefs.edit().putBoolean("mSelectedProgram", false).apply();
                            Intent intent = new Intent(ApplicationContextProvider.getApplicationContext(), UserProfileSyncService.class);
                            intent.putExtra("Action", "Update");
                            ApplicationContextProvider.getApplicationContext().startService(intent);
                        }
                        if (setUpHealthProgram != null) {
                            if (mUserProfile.getHealthProgram() != null && !mUserProfile.getHealthProgram().equalsIgnoreCase("") && session != null) {
                                setUpHealthProgram.setVisibility(GONE);
                            } else {
                                setUpHealthProgram.setVisibility(VISIBLE);
                            }
                        }

                        // The circles are redrawn here unless the view is for onboarding or the
                        // insight dialog is open.
                        if (inflater != null) {
                            if (!fromOnBoarding) {
                                if (!openDialogView) {
                                    addCircularView(overlay, inflater);
                                }
                            }
                        }

                    } else {
                        // On a null profile the user sees a long toast, and the loading dialog
                        // stays up.
                        ToastUtils.makeInfoToast(act, "Could not load user profile!", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<UserProfile> request, APIException exception) {
                    Log.w(LOG_TAG, "Error while attempting to fetch user profile from the API", exception);
                    if (progressLayout != null) {
                        progressLayout.setVisibility(View.GONE);
                        if (loading != null) loading.dismiss();
                    }
                }
            });
        }

        // The insight dialog opens only when onboarding raised its flag, a program was chosen or
        // selected, and a session exists; the flag is then cleared and InsightView is set.
        if (showDialogFromBoarding && (chooseProgram || selectedPrograms) && session != null) {
            openDialogView();
            prefs.edit().putBoolean("mOnBoarding", false).apply();
            prefs.edit().putBoolean("InsightView", true).apply();
        }
        // onRetrieved sets mUserProfile only while it is still null, so a profile already fetched
        // above is not replaced by the retrieved one.
        userProfileRetriever = new UserProfileRetriever(mSettingsHelper);
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();

    }

    /**
     * Forwards pausing to the premium presenter, which exists only outside onboarding.
     */
    public void onPause() {
        if (!fromOnBoarding) {
            mGoPremiumPresenter.onPause();
        }
    }


    /**
     * The container gets the bounds onLayout computes: full width, from 12dp above the top down to
     * 50dp above the bottom.
     */
    private void layoutViews(int l, int t, int r, int b) {
        tabTransparent.layout(l, t, r, b);
    }

    /**
     * Child index of the transparent container inside the flipper.
     */
    public static class TabViews {
        public static final int VIEW_TRANSPARENT = 0;
    }

    /**
     * Formats each profile as comma-joined [t,v] pairs, with v cast to int, so a value of 72.6 is
     * written as 72; only the first pair has no leading comma.
     */
    public void setBpm(int bpm, int framerate, boolean optimized, Sample[] rrProfile2,
                       Sample[] bpmProfile) {

        StringBuffer rrProfileString = new StringBuffer();
        for (Sample s : rrProfile2) {
            if (rrProfileString.length() > 0) {
                rrProfileString.append(",");
            }
            rrProfileString.append("[" + s.t + "," + (int) s.v + "]");
        }

        StringBuffer bpmProfileString = new StringBuffer();
        for (Sample s : bpmProfile) {
            if (bpmProfileString.length() > 0) {
                bpmProfileString.append(",");
            }
            bpmProfileString.append("[" + s.t + "," + (int) s.v + "]");
        }
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        if (mUserProfile == null) {
            mUserProfile = userProfile;
        }
        if (setUpHealthProgram != null && mUserProfile != null) {
            // userProfile may be null, and mUserProfile with it; the visibility is then left as
            // it is.
            if (mUserProfile.getHealthProgram() != null && !mUserProfile.getHealthProgram().equalsIgnoreCase("") && session != null) {
                setUpHealthProgram.setVisibility(GONE);
            } else {
                setUpHealthProgram.setVisibility(VISIBLE);
            }
        }

        if (!fromOnBoarding) {
            if (!openDialogView) {
                addCircularView(overlay, inflater);
            }
        }
        resetPositioning();
        requestLayout();

    }
    /**
     * Default overlay placement: the placeholder is hidden, the premium view sits 46dp from the
     * top and 22dp from the right, the icons are 50x50dp, and inside MainActivity the circles sit
     * 75dp above the bottom with a banner ad or 40dp without. It uses the overlay's views, so it
     * runs only outside onboarding.
     */
    private void adjustAtNormalPosition(){
        btnPlaceHolder.setVisibility(GONE);
        RelativeLayout.LayoutParams paramsValue = (RelativeLayout.LayoutParams) goPremiumView.getLayoutParams();
        paramsValue.setMargins(0,Utils.getInstance(act).dp2px(46),Utils.getInstance(act).dp2px(22),0);
        goPremiumView.setLayoutParams(paramsValue);

        if(act instanceof MainActivity) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleLayout.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(0, 0, 0, Utils.getInstance(act).dp2px(((MainActivity) act).hasBannerAd() ? 75 : 40));
            circleLayout.setLayoutParams(params);
        }

        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(Utils.getInstance(act).dp2px(50), Utils.getInstance(act).dp2px(50));

        info.setLayoutParams(parms);
        RelativeLayout.LayoutParams settingsParams = new RelativeLayout.LayoutParams(Utils.getInstance(act).dp2px(50), Utils.getInstance(act).dp2px(50));
        settings.setLayoutParams(settingsParams);
    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case gives false.
     */
    private boolean appInstalledOrNot(String uri){
       PackageManager pm = act.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Shown when a goal circle is tapped without the companion package. The get-app button and the
     * learn link both dismiss it and open the store page; the cross only dismisses it.
     */
    private void showDialog(){
        final Dialog dialog =  new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_view_ihr);
        Button getapp = (Button)dialog.findViewById(R.id.getApp);
        TextView learnArgus= (TextView)dialog.findViewById(R.id.learnAboutArgus);
        CenteredCustomFontView cross=(CenteredCustomFontView)dialog.findViewById(R.id.cross);
        cross.setText(ArgusIconMap.getInstance().get("close"));
        cross.setOnClickListener(v -> dialog.dismiss());

        Drawable getappBackground = getapp.getBackground();
        // The button is recoloured only when its background is a GradientDrawable; any other
        // background keeps its colour.
        if(getappBackground instanceof GradientDrawable) {
            ((GradientDrawable) getappBackground).setColor(
                    ContextCompat.getColor(act, R.color.green_color)); }
        // Keeps the soft keyboard hidden while the dialog is showing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.show();
        getapp.setOnClickListener(v -> {
            dialog.dismiss();
            openPlayStoreApp();
        });
        learnArgus.setOnClickListener(v -> {
            dialog.dismiss();
            openPlayStoreApp();
        });
    }

    /**
     * Tries the store app's market scheme first and falls back to the web store page when no
     * activity can handle it; both URIs carry IHR as the referrer.
     */
    private void openPlayStoreApp() {
        try {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tellalio.android.argus&referrer=" +
                    Uri.encode(IHR))));
        } catch (ActivityNotFoundException anfe) {
            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tellalio.android.argus&referrer=" +
                    Uri.encode(IHR))));
        }
    }

    /**
     * Marks the dialog open, so onResume and onRetrieved skip drawing the circles. OK clears the
     * mark and draws them, provided the inflater exists.
     */
    private void openDialogView(){
        openDialogView = true;
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(act);
        alertDialogBuilder.setTitle(R.string.better_insight_title);
        alertDialogBuilder.setMessage(R.string.better_insight_message);
        alertDialogBuilder.setPositiveButton(act.getString(R.string.action_ok), (dialog, which) -> {
            dialog.dismiss();
            openDialogView=false;
            if(inflater !=null){
                addCircularView(overlay,inflater);
            }
        });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
     }
}
