/*
 * Dialog cancel listener bound to one AuthenticationActivity; on cancel it calls the activity's
 * _lambda$createErrorDialog$21 with the dialog. It fires when the dialog is cancelled, for example
 * by the back key or cancel(), and not when a button dismisses it.
 */
package com.tellalio.android.argus.authentication;

import android.content.DialogInterface;

final class AuthenticationActivity$$Lambda$17 implements DialogInterface.OnCancelListener {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$17(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static DialogInterface.OnCancelListener get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$17(authenticationActivity);
    }

    public static DialogInterface.OnCancelListener lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$17(authenticationActivity);
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.arg$1._lambda$createErrorDialog$21(dialogInterface);
    }
}
