/*
 * Facebook login callback for an AuthenticationActivity. On success it asks the Graph API for the
 * user's name, email and id, and once that request completes it signs in to the app with the
 * login's access token. Cancel and error are only logged.
 */
package com.tellalio.android.argus.authentication;

import android.os.Bundle;

import com.tellalio.android.argus.utils.Log;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

class AuthenticationActivity$5 implements FacebookCallback<LoginResult> {
    final AuthenticationActivity this$0;

    AuthenticationActivity$5(AuthenticationActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), AuthenticationActivity$5$$Lambda$1.lambdaFactory$(this, loginResult));
        Bundle parameters = new Bundle();
        parameters.putString("fields", "name,email,id");
        request.setParameters(parameters);
        // executeAsync returns at once, so onSuccess ends before handleGraphResult runs; sign-in
        // happens in that later callback.
        request.executeAsync();
    }

    final void handleGraphResult(LoginResult loginResult, JSONObject object, GraphResponse response) {
        Log.i("LoginActivity", response.toString());
        // The Graph response is only logged, and sign-in uses the login result's access token
        // whether or not the profile request succeeded.
        this.this$0.signInIntoArgusUsingFacebookSession(loginResult.getAccessToken());
    }

    @Override
    public void onCancel() {
        Log.i("AuthenticationActivity", "Cancel:");
    }

    @Override
    public void onError(FacebookException e) {
        Log.e("AuthenticationActivity", "Error:" + e, e);
    }
}
