/*
 * Runnable holding an AuthenticationActivity and a View chosen at creation; run calls the
 * activity's _lambda$onSignInWithFacebook$17 with that view. The view is the one given to
 * lambdaFactory$, so a delayed run still sees the original view.
 */
package com.tellalio.android.argus.authentication;

import android.view.View;

final class AuthenticationActivity$$Lambda$13 implements Runnable {
    private final AuthenticationActivity arg$1;
    private final View arg$2;

    private AuthenticationActivity$$Lambda$13(AuthenticationActivity authenticationActivity, View view) {
        this.arg$1 = authenticationActivity;
        this.arg$2 = view;
    }

    private static Runnable get$Lambda(AuthenticationActivity authenticationActivity, View view) {
        return new AuthenticationActivity$$Lambda$13(authenticationActivity, view);
    }

    public static Runnable lambdaFactory$(AuthenticationActivity authenticationActivity, View view) {
        return new AuthenticationActivity$$Lambda$13(authenticationActivity, view);
    }

    @Override
    public void run() {
        this.arg$1._lambda$onSignInWithFacebook$17(this.arg$2);
    }
}
