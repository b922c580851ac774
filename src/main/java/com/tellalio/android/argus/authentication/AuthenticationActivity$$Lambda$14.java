/*
 * Runnable bound to one AuthenticationActivity; run calls its _lambda$signInWithGoogle$18 with no
 * arguments. Each lambdaFactory$ call ties a new instance to the activity passed in, and running
 * it later still calls into that same object.
 */
package com.tellalio.android.argus.authentication;

final class AuthenticationActivity$$Lambda$14 implements Runnable {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$14(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static Runnable get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$14(authenticationActivity);
    }

    public static Runnable lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$14(authenticationActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$signInWithGoogle$18();
    }
}
