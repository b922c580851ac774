/*
 * Shared click listener that forwards each click, with its dialog and button value, to the static
 * AuthenticationActivity._lambda$showSignupDialog$13; it holds no state, so lambdaFactory$ always
 * returns the one instance.
 */
package com.tellalio.android.argus.authentication;

import android.content.DialogInterface;

final class AuthenticationActivity$$Lambda$10 implements DialogInterface.OnClickListener {
    private static final AuthenticationActivity$$Lambda$10 instance = new AuthenticationActivity$$Lambda$10();

    private AuthenticationActivity$$Lambda$10() {
    }

    public static DialogInterface.OnClickListener lambdaFactory$() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        AuthenticationActivity._lambda$showSignupDialog$13(dialogInterface, which);
    }
}
