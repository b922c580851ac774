/*
 * Keyboard toggle listener bound to one AuthenticationActivity; each toggle that KeyboardWatcher
 * reports is forwarded as the keyboardVisible flag to _lambda$setupKeyboardWatcher$7. The flag
 * passes through unchanged, and this class adds no filtering of repeated values, so every report
 * reaches the handler.
 */
package com.tellalio.android.argus.authentication;

import com.tellalio.android.argus.utils.KeyboardWatcher;

final class AuthenticationActivity$$Lambda$4 implements KeyboardWatcher.SoftKeyboardToggleListener {
    private final AuthenticationActivity arg$1;

    private AuthenticationActivity$$Lambda$4(AuthenticationActivity authenticationActivity) {
        this.arg$1 = authenticationActivity;
    }

    private static KeyboardWatcher.SoftKeyboardToggleListener get$Lambda(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$4(authenticationActivity);
    }

    public static KeyboardWatcher.SoftKeyboardToggleListener lambdaFactory$(AuthenticationActivity authenticationActivity) {
        return new AuthenticationActivity$$Lambda$4(authenticationActivity);
    }

    @Override
    public void onToggleSoftKeyboard(boolean keyboardVisible) {
        this.arg$1._lambda$setupKeyboardWatcher$7(keyboardVisible);
    }
}
