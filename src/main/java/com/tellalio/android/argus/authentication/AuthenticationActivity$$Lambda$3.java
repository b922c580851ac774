/*
 * Runnable bound to one AuthenticationActivity whose run calls _lambda$showEnterAnimation$6. It
 * takes no arguments, so when that step happens depends entirely on when the caller runs or posts
 * it.
 */
package com.tellalio.android.argus.authentication;

final class AuthenticationActivity$$Lambda$3 implements Runnable {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$3(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static Runnable get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$3(authenticationActivity);
    }

    public static Runnable lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$3(authenticationActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$showEnterAnimation$6();
    }
}
