/*
 * Runnable bound to one AuthenticationActivity whose run calls
 * _lambda$refreshFacebookContainerVisibility$19 on it. It captures nothing else, so each run works
 * from the activity's state at that moment rather than at creation.
 */
package com.tellalio.android.argus.authentication;

final class AuthenticationActivity$$Lambda$15 implements Runnable {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$15(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static Runnable get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$15(authenticationActivity);
    }

    public static Runnable lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$15(authenticationActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$refreshFacebookContainerVisibility$19();
    }
}
