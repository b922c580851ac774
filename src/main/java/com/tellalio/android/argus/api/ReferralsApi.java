package com.tellalio.android.argus.api;

import com.tellalio.android.argus.api.model.PremiumCredits;
import com.tellalio.android.argus.api.model.ReferralHistory;

import io.reactivex.Completable;
import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ReferralsApi {
    /**
     * Relative paths here are resolved by ApiFactory against the server setting (secret settings).
     */
    @POST("/v2/assets/branchredeem")
    Completable redeemReferrals();

    @GET("/v2/assets/branchredeem/credits")
    Observable<PremiumCredits> getAvailableCredits();

    @GET("/v2/assets/branchredeem/history")
    Observable<ReferralHistory> getReferralHistory();
}
