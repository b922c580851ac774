/*
 * Adapts an AuthenticationActivity into a Runnable whose run calls that activity's _lambda$new$2,
 * so the call can be handed to any code that takes a Runnable. Each factory call builds a fresh
 * instance.
 */
package com.tellalio.android.argus.authentication;

final class AuthenticationActivity$$Lambda$1 implements Runnable {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$1(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static Runnable get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$1(authenticationActivity);
    }

    public static Runnable lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$1(authenticationActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$new$2();
    }
}
