// Stand-in for com.google.android.gms.plus.Plus of play-services-plus (not served by any registry here).
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Google+ entry points. Clearing the default account signs the client's Google account out
 * through the served sign-in API, so the next sign-in asks for an account again.
 */
public final class Plus {
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account() {
        @Override
        public void clearDefaultAccount(GoogleApiClient googleApiClient) {
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
    };

    private Plus() {
    }
}
