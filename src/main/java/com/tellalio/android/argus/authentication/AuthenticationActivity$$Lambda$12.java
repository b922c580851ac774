/*
 * Dialog click listener carrying an AuthenticationActivity and a Runnable fixed at creation; each
 * click calls _lambda$checkLockScreen$15 with that Runnable first, then the dialog and the button
 * value. A caller that wants different follow-up work must build a new listener.
 */
package com.tellalio.android.argus.authentication;

import android.content.DialogInterface;

final class AuthenticationActivity$$Lambda$12 implements DialogInterface.OnClickListener {
    private final AuthenticationActivity arg$1;
    /**
     * Whatever Runnable the caller passed, including null, is handed on without any check.
     */
    private final Runnable arg$2;

    private AuthenticationActivity$$Lambda$12(AuthenticationActivity authenticationActivity, Runnable runnable) {
        this.arg$1 = authenticationActivity;
        this.arg$2 = runnable;
    }

    private static DialogInterface.OnClickListener get$Lambda(AuthenticationActivity authenticationActivity, Runnable runnable) {
        return new AuthenticationActivity$$Lambda$12(authenticationActivity, runnable);
    }

    public static DialogInterface.OnClickListener lambdaFactory$(AuthenticationActivity authenticationActivity, Runnable runnable) {
        return new AuthenticationActivity$$Lambda$12(authenticationActivity, runnable);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.arg$1._lambda$checkLockScreen$15(this.arg$2, dialogInterface, which);
    }
}
