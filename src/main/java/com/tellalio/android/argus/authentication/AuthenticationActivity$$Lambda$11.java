/*
 * Dialog click listener bound to one AuthenticationActivity; each click passes the dialog and the
 * pressed button's value to that activity's _lambda$showSignupDialog$14. Because it holds the
 * activity reference, each lambdaFactory$ call makes a new instance rather than reusing a shared
 * one.
 */
package com.tellalio.android.argus.authentication;

import android.content.DialogInterface;

final class AuthenticationActivity$$Lambda$11 implements DialogInterface.OnClickListener {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$11(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static DialogInterface.OnClickListener get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$11(authenticationActivity);
    }

    public static DialogInterface.OnClickListener lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$11(authenticationActivity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.arg$1._lambda$showSignupDialog$14(dialogInterface, which);
    }
}
