/*
 * Dialog click listener bound to one AuthenticationActivity; a click forwards the dialog and the
 * button value to _lambda$createErrorDialog$22. The value passes through unchanged, so the
 * handler, not this class, decides which button or list index was pressed.
 */
package com.tellalio.android.argus.authentication;

import android.content.DialogInterface;

final class AuthenticationActivity$$Lambda$18 implements DialogInterface.OnClickListener {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$18(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static DialogInterface.OnClickListener get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$18(authenticationActivity);
    }

    public static DialogInterface.OnClickListener lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$18(authenticationActivity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.arg$1._lambda$createErrorDialog$22(dialogInterface, which);
    }
}
