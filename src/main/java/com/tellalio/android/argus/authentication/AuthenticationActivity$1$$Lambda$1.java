/*
 * Runnable bound to one AuthenticationActivity$1 listener whose run calls that listener's
 * showToolbar; this is how the delayed post in onAnimationStart reaches the toolbar. Each factory
 * call builds a new instance.
 */
package com.tellalio.android.argus.authentication;

final class AuthenticationActivity$1$$Lambda$1 implements Runnable {
    private final AuthenticationActivity$1 arg$1;

    private AuthenticationActivity$1$$Lambda$1(AuthenticationActivity$1 animationListener) {
        this.arg$1 = animationListener;
    }

    private static Runnable get$Lambda(AuthenticationActivity$1 animationListener) {
        return new AuthenticationActivity$1$$Lambda$1(animationListener);
    }

    public static Runnable lambdaFactory$(AuthenticationActivity$1 animationListener) {
        return new AuthenticationActivity$1$$Lambda$1(animationListener);
    }

    @Override
    public void run() {
        this.arg$1.showToolbar();
    }
}
