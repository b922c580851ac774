/*
 * View click listener bound to one AuthenticationActivity that forwards the clicked view to
 * _lambda$setupFacebookSigninButton$10. View clicks arrive on the main thread, so the handler it
 * calls runs there and may touch views directly.
 */
package com.tellalio.android.argus.authentication;

import android.view.View;

final class AuthenticationActivity$$Lambda$7 implements View.OnClickListener {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$7(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static View.OnClickListener get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$7(authenticationActivity);
    }

    public static View.OnClickListener lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$7(authenticationActivity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1._lambda$setupFacebookSigninButton$10(view);
    }
}
