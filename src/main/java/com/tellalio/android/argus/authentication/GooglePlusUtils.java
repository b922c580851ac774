/*
 * Builds a Google API client for Google sign-in that asks for the user's email, and stores a
 * single token string in private shared preferences. `getInstance` hands out a new object on each
 * call, so a client built on one instance is not visible through another. The token lives in a
 * preferences file named after the class, so every instance reads and writes the same value.
 * `buildGoogleApiClient` must run before `getGoogleApiClient` returns anything but null.
 */
package com.tellalio.android.argus.authentication;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

public class GooglePlusUtils {

    private static final String TOKEN_KEY = "TOKEN_KEY";

    private static final String GOOGLE_PLUS_UTILS_SHARED_PREFERENCES_NAME = GooglePlusUtils.class.getSimpleName();
    // Profile basic information scope
    public static final String TOKEN_SCOPE = "oauth2:profile"; //$NON-NLS$
    // Token download scope
    public static final String TOKEN_DOWNLOAD_SCOPE = "oauth2:" + //$NON-NLS$
            Plus.SCOPE_PLUS_LOGIN +
            " email"; //$NON-NLS$
    // Authenticate using email address
    private static final String EMAIL_SCOPE = "email"; //$NON-NLS$
    // Prefix for google oauth service
    private static final String OAUTH2_PREFIX = "oauth2:"; //$NON-NLS$

    private GoogleApiClient mGoogleApiClient;

    private final SharedPreferences mSharedPreferences;


    public GooglePlusUtils() {
        // Resolved through the application context, so the same preferences file backs every
        // instance regardless of which screen created it.
        mSharedPreferences = ApplicationContextProvider.getApplicationContext().getSharedPreferences(GOOGLE_PLUS_UTILS_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

    }

    /**
     * Not a cached singleton: each call creates a new object with no client built yet.
     */
    public static GooglePlusUtils getInstance() {
        return new GooglePlusUtils();
    }

    public void buildGoogleApiClient(
            Context context,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // The client combines the Credentials API with Google Sign-In, using the email-requesting
        // options built just above.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .enableAutoManage((FragmentActivity) context, onConnectionFailedListener)
                .addApi(Auth.CREDENTIALS_API)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addScope(new Scope("email"))
                .build();
    }

    /**
     * Returns null until `buildGoogleApiClient` has been called on this same instance.
     */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public String getToken() {
        // When no token has been stored, the key string itself is returned as the default instead
        // of null.
        return mSharedPreferences.getString(TOKEN_KEY, TOKEN_KEY);
    }

    public void setToken(String token) {
        // `apply` writes to disk in the background, but the new value is visible to `getToken` at
        // once.
        mSharedPreferences.edit().putString(TOKEN_KEY, token).apply();
    }
}
