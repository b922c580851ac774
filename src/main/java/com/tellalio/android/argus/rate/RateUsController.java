/*
 * Coordinates the rate-us flow. It asks a DialogShowCriteria whether the dialog may appear, hands
 * display to a RateUsDialogPresenter, and records showings and user events in
 * RateUsSharedPreferences. The constructors build the preferences store, a criteria that reads
 * that same store, and an interstitial ad controller; the presenter and the criteria can be
 * injected instead. After a dialog is shown the store is marked, so later criteria checks see that
 * showing. onDestroy nulls every collaborator, so it must be the last call made on the instance.
 */
package com.tellalio.android.argus.rate;

import android.content.Context;

import com.tellalio.android.argus.main_menu.BasicInterstitialAdController;
import com.tellalio.android.argus.utils.AZB;

import java.util.HashMap;
import java.util.Map;

public class RateUsController {

    private static final String LOG_TAG = RateUsController.class.getSimpleName();
    private RateUsSharedPreferences mRateUsSharedPreferences;
    private RateUsDialogPresenter mRateUsDialogPresenter;
    private DialogShowCriteria criteria;
    private Map<String,Object> mCMRaterData;
    private BasicInterstitialAdController mInterstitialAdController;
    private Context mContext;
    /**
     * Title and button texts taken from the optional rater1 entry are kept in fields between
     * calls, so a call whose data lacks rater1 passes whatever was stored last, or null if nothing
     * was.
     */
    private String title,leftbtn,rightbtn;

    /**
     * Window used by wasInterstitialAdVisibleRecently: 5 * 60 * 1000 gives 300000 ms.
     */
    private static final int INTERSTITIAL_QUARANTINE_MINUTES = 5;

    /**
     * Delegates to the two-argument constructor with a fresh default presenter, then keeps the
     * context.
     */
    public RateUsController(Context context) {
        this(context, new RateUsDialogPresenter());
        this.mContext = context;
    }

    /**
     * Keeps the AZB rater data but uses the default TellalioDialogShowCriteria.
     */
    public RateUsController(Context context, HashMap<String,Object> CMRaterData) {
        this(context, new RateUsDialogPresenter(), CMRaterData);
    }

    public RateUsController(Context context, RateUsDialogPresenter rateUsDialogPresenter) {
        mRateUsSharedPreferences = new RateUsSharedPreferences(context);
        mRateUsDialogPresenter = rateUsDialogPresenter;
        // The criteria reads from the same preferences instance that this controller writes to, so
        // showings and events recorded here are what it evaluates.
        criteria = new TellalioDialogShowCriteria(mRateUsSharedPreferences);
        mInterstitialAdController = new BasicInterstitialAdController(context);
    }

    /**
     * Same wiring as the two-argument constructor but also storing the rater data; constructors
     * that take no rater data leave mCMRaterData null.
     */
    public RateUsController(Context context, RateUsDialogPresenter rateUsDialogPresenter, HashMap<String,Object> CMRaterData) {
        mRateUsSharedPreferences = new RateUsSharedPreferences(context);
        mRateUsDialogPresenter = rateUsDialogPresenter;
        mCMRaterData = CMRaterData;
        criteria = new TellalioDialogShowCriteria(mRateUsSharedPreferences);
        mInterstitialAdController = new BasicInterstitialAdController(context);
    }

    /**
     * Chains to the two-argument constructor, which always installs default criteria, and only
     * then replaces it with the supplied one.
     */
    public RateUsController(Context context, RateUsDialogPresenter rateUsDialogPresenter, DialogShowCriteria critteria) {
        this(context, rateUsDialogPresenter);
        criteria = critteria;
    }

    public RateUsController(Context context, RateUsDialogPresenter rateUsDialogPresenter, DialogShowCriteria critteria,
                            Map<String,Object> RaterAZBData) {
        this(context, rateUsDialogPresenter);
        criteria = critteria;
        mCMRaterData = RaterAZBData;
    }

    public boolean shouldShowRateUsDialog() {
        return criteria.shouldShowRateDialog();
    }

    /**
     * This method checks to show for Argus Rater dialog
     */

    public boolean shouldShowRateUsDialogForAgus() {
        return criteria.shouldShowRateUsDialogForArgus();
    }

    /**
     * The presenter is asked to show the dialog before the store is marked, and that flag is what
     * resetVersionData later clears.
     */
    public void showRateUsDialog(TechnicalSupportPresenter.Screen screen) {
        mRateUsDialogPresenter.showDialog(screen);
        mRateUsSharedPreferences.rateDialogShowed();
    }

    /**
     * This method shows the different Raters based on the provided AZB rater data.
     */

    public void showRateUsDialog(TechnicalSupportPresenter.Screen screen, Map<String,Object> RaterAZBData) {
        // Expects RaterAZBData to be non-null and the two-step value to be a HashMap whose rater1
        // entry is itself a HashMap with text, leftButtonText and rightButtonText keys. Another
        // map type throws ClassCastException, and a missing key throws NullPointerException on
        // toString.
        if(RaterAZBData.containsKey(AZB.KEY_TWO_STEP_RATER)){

            HashMap<String, Object> twoStepRaterVal = (HashMap<String, Object>) RaterAZBData.get(AZB.KEY_TWO_STEP_RATER);
            if(twoStepRaterVal.containsKey("rater1")){

                HashMap<String, Object> rater1Val = (HashMap<String, Object>) twoStepRaterVal.get("rater1");
                title = rater1Val.get("text").toString();
                leftbtn = rater1Val.get("leftButtonText").toString();
                rightbtn =  rater1Val.get("rightButtonText").toString();
            }
        }
        // The whole rater map is passed on as well, because the presenter keeps it for the button
        // listeners that later read rater2 and rater3.
        mRateUsDialogPresenter.showDialog(screen,title,leftbtn,rightbtn,RaterAZBData);
        mRateUsSharedPreferences.rateDialogShowed();
    }

    /**
     * Forwards the label to the store, which keeps at most two distinct labels.
     */
    public void reportSignificantEvent(String feel){
        mRateUsSharedPreferences.reportSignificantEvent(feel);
    }

    public void reportApplicatoinOpenEvent(){
        mRateUsSharedPreferences.reportApplicationOpenEvent();
    }

    public void reportFoodPhotoUploadedEvent(){
        mRateUsSharedPreferences.reportFoodPhotoUploadedEvent();
    }

    /**
     * True when the last interstitial was shown within the window. For example, 4 minutes ago
     * gives 240000 <= 300000, which is true. A timestamp in the future gives a negative difference
     * and also counts as recent.
     */
    private boolean wasInterstitialAdVisibleRecently() {
        final long currentTime = System.currentTimeMillis();
        final long interstitialLastShownTime = mInterstitialAdController.getLastIntestitialAdShownTimestamp();
        return (currentTime - interstitialLastShownTime) <= (INTERSTITIAL_QUARANTINE_MINUTES * 60 * 1000);
    }

    public void onDestroy() {
        mRateUsSharedPreferences = null;
        mRateUsDialogPresenter = null;
        criteria = null;
        mInterstitialAdController = null;
    }
}
