/*
 * Branch referral init listener holding a UserProfile captured at creation. When Branch finishes
 * init, it passes that profile, the returned JSON object and the BranchError to the static
 * AuthenticationActivity._lambda$onSignUpSuccess$20. It holds no activity, only the same profile
 * object given to lambdaFactory$.
 */
package com.tellalio.android.argus.authentication;

import com.tellalio.android.argus.api.model.UserProfile;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

final class AuthenticationActivity$$Lambda$16 implements Branch.BranchReferralInitListener {
    private final UserProfile arg$1;

    private AuthenticationActivity$$Lambda$16(UserProfile userProfile) {
        this.arg$1 = userProfile;
    }

    private static Branch.BranchReferralInitListener get$Lambda(UserProfile userProfile) {
        return new AuthenticationActivity$$Lambda$16(userProfile);
    }

    public static Branch.BranchReferralInitListener lambdaFactory$(UserProfile userProfile) {
        return new AuthenticationActivity$$Lambda$16(userProfile);
    }

    @Override
    public void onInitFinished(JSONObject jSONObject, BranchError branchError) {
        AuthenticationActivity._lambda$onSignUpSuccess$20(this.arg$1, jSONObject, branchError);
    }
}
