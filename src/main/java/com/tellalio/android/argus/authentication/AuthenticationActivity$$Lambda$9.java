/*
 * Runnable bound to one AuthenticationActivity whose run calls _lambda$onResume$12. The activity
 * is captured when the runnable is built, so a later run calls that same instance even if a newer
 * one has been created since.
 */
package com.tellalio.android.argus.authentication;

final class AuthenticationActivity$$Lambda$9 implements Runnable {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$9(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static Runnable get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$9(authenticationActivity);
    }

    public static Runnable lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$9(authenticationActivity);
    }

    @Override
    public void run() {
        this.arg$1._lambda$onResume$12();
    }
}
