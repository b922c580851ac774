/*
 * Runnable bound to one AuthenticationActivity; run calls its _lambda$null$4 with no arguments. It
 * captures only the activity, so each factory call yields a new, independent instance.
 */
package com.tellalio.android.argus.authentication;

final class AuthenticationActivity$$Lambda$19 implements Runnable {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$19(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static Runnable get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$19(authenticationActivity);
    }

    public static Runnable lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$19(authenticationActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$null$4();
    }
}
