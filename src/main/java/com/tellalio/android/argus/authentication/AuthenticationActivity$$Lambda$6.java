/*
 * View click listener bound to one AuthenticationActivity that forwards the clicked view to
 * _lambda$setupDeveloperExtras$9. A View holds a single click listener, so setting a new one on
 * the same view replaces the old one rather than stacking them.
 */
package com.tellalio.android.argus.authentication;

import android.view.View;

final class AuthenticationActivity$$Lambda$6 implements View.OnClickListener {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$6(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static View.OnClickListener get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$6(authenticationActivity);
    }

    public static View.OnClickListener lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$6(authenticationActivity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$setupDeveloperExtras$9(view);
    }
}
