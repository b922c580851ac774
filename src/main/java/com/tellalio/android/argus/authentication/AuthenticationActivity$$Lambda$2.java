/*
 * View click listener bound to one AuthenticationActivity that sends every click, with the clicked
 * view, to _lambda$onCreate$3. The view is the one Android passes at click time, so one listener
 * set on several views still tells them apart.
 */
package com.tellalio.android.argus.authentication;

import android.view.View;

final class AuthenticationActivity$$Lambda$2 implements View.OnClickListener {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$2(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static View.OnClickListener get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$2(authenticationActivity);
    }

    public static View.OnClickListener lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$2(authenticationActivity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$onCreate$3(view);
    }
}
