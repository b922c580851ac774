/*
 * Drives the screen for managing referral invites: it loads the user's unredeemed premium credits
 * and past referral rewards, lets the user share a referral link, and redeems credits for premium
 * time. onCreate must run first, because it creates the referrals API object that every later
 * request uses. Network calls run through RxJava and their disposables are kept in one
 * CompositeDisposable, which onDestroy clears. Premium status reaches the screen through update(),
 * either from the PremiumStatusHandler observer between onResume and onPause, or directly after a
 * redeem refreshes it.
 */
package com.tellalio.android.argus.referrals;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.tellalio.android.SchedulersHelper;
import com.tellalio.android.argus.api.ApiFactory;
import com.tellalio.android.argus.api.ReferralsApi;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.LooperAwareObservable;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class ManageInvitiesPresenter implements ManageInvitiesContract.Presenter, PremiumStatusHandler.PremiumWatcher, UserProfileRetriever.UserRetrieveListener {
    private ManageInvitiesContract.View view;
    private Context context;
    private final UserProfileRetriever retriever;
    /**
     * Stays null until the retriever reports the logged-in profile; onSendInvites does nothing
     * while it is null.
     */
    private UserProfile userProfile;
    /**
     * Last status passed to update(); null until the first update, and then read by
     * onActivateEarnedPremium.
     */
    private PremiumStatus premiumStatus;
    private ReferralsApi api;
    /**
     * Cached share link, so the Branch short URL is built only once per presenter.
     */
    private Uri generatedLink;
    private CompositeDisposable disposables = new CompositeDisposable();

    public ManageInvitiesPresenter(Context context, ManageInvitiesContract.View view) {
        this.context = context;
        this.view = view;
        retriever = new UserProfileRetriever();
        retriever.setRetrieveListener(this);
    }

    @Override
    public void onCreate() {
        // Both sections start hidden; the send-invites one is shown only once the profile is
        // retrieved.
        view.setPremiumExpirationVisible(false);
        view.setSendInvitesVisible(false);
        retriever.retrieve(UserProfileSources.LOGGED);
        api = ApiFactory.getReferralsAPI();
        view.showProgressVisible(true);

        // The two loads run at the same time, and whichever succeeds first hides the progress
        // indicator.
        loadRewards();
        loadRewardHistory();
    }

    private void loadRewardHistory() {
        // Flattens the history's data items into one list, so the view gets a single list even
        // when there are no entries.
        Disposable disposable = api.getReferralHistory()
                .flatMap(referralHistory -> Observable.fromIterable(referralHistory.data))
                .toList()
                .compose(SchedulersHelper.ioSingle())
                .subscribe((rewards,throwable) ->{
                   if(throwable != null) {
                       onNetworkError();
                   } else {
                       view.showProgressVisible(false);
                       view.showRewardHistory(rewards);
                   }
                });
        disposables.add(disposable);
    }

    private void onNetworkError() {
        Toast.makeText(context, "Internet connection is not available!", Toast.LENGTH_SHORT).show();
    }

    private void loadRewards() {
        // One "1 month" reward entry per available credit
        Disposable disposable = api.getAvailableCredits()
                .flatMap(premiumCredits ->Observable.range(0, premiumCredits.credits))
                .map(r -> "1 month")
                .toList()
                .compose(SchedulersHelper.ioSingle())
                .subscribe((rewards,throwable) ->{
                    if(throwable != null) {
                        onNetworkError();
                    } else {
                        view.showProgressVisible(false);
                        view.showCurrentRewards(rewards);
                    }
                });
        disposables.add(disposable);
    }

    @Override
    public void onDestroy() {
        // clear() disposes pending requests but keeps the container usable, and the NULL view
        // means late callbacks no longer touch the destroyed screen.
        disposables.clear();
        view = ManageInvitiesContract.View.NULL;
        context = null;

    }

    @Override
    public void onResume() {
        // Premium updates are received only while the screen is resumed.
        PremiumStatusHandler.addPremiumObserver(this);
    }

    @Override
    public void onPause() {
        PremiumStatusHandler.removePremiumObserver(this);
    }

    @Override
    public void onSendInvites() {
        if (userProfile != null) {
            Uri uri = getInvitationLink();
            ReferralsManager.shareReferralLink(uri, context);
        }
    }

    private Uri getInvitationLink() {
        if (generatedLink == null) {
            // Uses the application context, not the screen context, for building the link.
            generatedLink = ReferralsManager.createReferralLink(userProfile , ApplicationContextProvider.getApplicationContext());
        }
        return generatedLink;
    }

    @Override
    public void onActivateEarnedPremium() {
        // Redeeming is refused only when the user is premium and that premium does not come from a
        // referral award; in every other case the credits are redeemed.
        if (PremiumStatus.isPremium(premiumStatus) && isUserPremiumFromSubscription()) {
            view.showAlreadyPremiumMessage();
        } else {
            view.showProgressVisible(true);
            Disposable disposable = api.redeemReferrals().compose(SchedulersHelper.ioCompletable())
                    .subscribe(this::onPremiumRedeemed,
                            throwable -> onRedeemFailure());

            disposables.add(disposable);
        }
    }

    /**
     * True when no status is known yet, or when the current premium did not come from an award.
     */
    private boolean isUserPremiumFromSubscription() {
        return premiumStatus == null || !PremiumStatus.isPremiumFromAward(premiumStatus);
    }

    private void onRedeemFailure() {
        view.showProgressVisible(false);
        Toast.makeText(context, "Failed to redeem premium!", Toast.LENGTH_SHORT).show();
    }

    private void onPremiumRedeemed() {
        // After redeeming, the premium status is fetched again so the expiration date and the
        // credit lists show the new state.
        PremiumStatusHandler handler = new PremiumStatusHandler();
        handler.checkUserStatus(SessionController.getDefaultSession(), (premiumStatus, throwable1) -> {
            if(throwable1 != null) {
                onRedeemFailure();
            } else {
                view.showProgressVisible(false);
                onPremiumRefreshed(premiumStatus);
            }
        });
    }

    private void onPremiumRefreshed(PremiumStatus premiumStatus) {
        if (premiumStatus != null) {
            // Reuses the observer callback with no observable, so a refreshed status updates the
            // view the same way pushed updates do; both lists are then reloaded because redeeming
            // used up the credits.
            update((LooperAwareObservable<PremiumStatus>) null , premiumStatus);
            loadRewards();
            loadRewardHistory();
        }
    }


    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable, PremiumStatus data) {
        this.premiumStatus = data;
        view.showProgressVisible(false);
        if (data == null) {
            view.setPremiumExpirationVisible(false);
        } else if (PremiumStatus.isPremium(data)) {
            view.setPremiumExpirationVisible(true);
            view.showPremiumExpirationDate(data.getExpirationDate());
        } else {
            view.setPremiumExpirationVisible(false);
        }
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        this.userProfile = userProfile;
        view.setSendInvitesVisible(true);
    }
}
