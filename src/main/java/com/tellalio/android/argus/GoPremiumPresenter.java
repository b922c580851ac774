/*
 * Shows a go-premium view only to users who are not premium, and updates it when the premium
 * status changes. Each constructor sets the click handler and sets the visibility from the cached
 * status straight away. The owner must call onResume, onPause and onDestroy: they register and
 * unregister this presenter with PremiumStatusHandler, and update() calls refresh on each change
 * in between. A null view is allowed; then only the observer registration takes place.
 */
package com.tellalio.android.argus;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.premium.PremiumScreenActivity;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;

/**
 * Drives a "go premium" view: shown only while the user isn't premium; tapping it opens the
 * premium screen.
 */
public class GoPremiumPresenter implements Observer<PremiumStatus> {

    /**
     * Entry point used by the two shorter constructors.
     */
    private static final String DEFAULT_ENTRY_POINT = "IHR";

    private final Context mContext;
    private final View mGoPremiumView;
    private final boolean mForResult;
    private final String mEntryPoint;

    public GoPremiumPresenter(Context context, View goPremiumView) {
        this(context, goPremiumView, false);
    }

    /**
     * @param forResult open the premium screen for a result (PremiumPurchaseActivity.REQUEST_CODE)
     *                  when the context is an activity.
     */
    public GoPremiumPresenter(Context context, View goPremiumView, boolean forResult) {
        this(context, goPremiumView, forResult, DEFAULT_ENTRY_POINT);
    }

    /**
     * @param entryPoint where the premium screen was opened from, for its statistics.
     */
    public GoPremiumPresenter(Context context, View goPremiumView, boolean forResult, String entryPoint) {
        mContext = context;
        mGoPremiumView = goPremiumView;
        mForResult = forResult;
        mEntryPoint = entryPoint;

        // Each access to the view checks for null, so the presenter can be built without one.
        if (mGoPremiumView != null) {
            mGoPremiumView.setOnClickListener(v -> openPremiumScreen());
        }
        // Sets the visibility before onResume so the view does not flash the wrong state.
        refresh(UserProfile.getPremiumStatus());
    }

    private void openPremiumScreen() {
        // With a context that is not an Activity, the plain start is used even when forResult was
        // asked for, so no result is delivered.
        if (mForResult && mContext instanceof Activity) {
            PremiumScreenActivity.startActivityForResult((Activity) mContext, mEntryPoint);
        } else {
            PremiumScreenActivity.start(mContext, mEntryPoint);
        }
    }

    public void onResume() {
        PremiumStatusHandler.addPremiumObserver(this);
        // Status changes while paused were missed because the observer was removed in onPause, so
        // the cached status is read again here.
        refresh(UserProfile.getPremiumStatus());
    }

    public void onPause() {
        PremiumStatusHandler.removePremiumObserver(this);
    }

    public void onDestroy() {
        PremiumStatusHandler.removePremiumObserver(this);
        if (mGoPremiumView != null) {
            // The listener lambda captures this presenter; clearing it stops the view from holding
            // the presenter and its context.
            mGoPremiumView.setOnClickListener(null);
        }
    }

    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable, PremiumStatus premiumStatus) {
        refresh(premiumStatus);
    }

    private void refresh(PremiumStatus premiumStatus) {
        if (mGoPremiumView != null) {
            // Premium users get GONE, so the view takes no layout space; everyone else gets
            // VISIBLE.
            mGoPremiumView.setVisibility(PremiumStatus.isPremium(premiumStatus) ? View.GONE : View.VISIBLE);
        }
    }
}
