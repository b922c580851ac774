/*
 * Graph request callback carrying the Facebook callback object and the LoginResult from the login
 * that started the request. When the request completes, it hands the login result, the returned
 * JSON object and the GraphResponse to handleGraphResult. Holding the LoginResult here lets the
 * handler reach the login's access token, because the Graph callback itself only receives the JSON
 * and the response.
 */
package com.tellalio.android.argus.authentication;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

final class AuthenticationActivity$5$$Lambda$1 implements GraphRequest.GraphJSONObjectCallback {
    private final AuthenticationActivity$5 arg$1;
    private final LoginResult arg$2;

    private AuthenticationActivity$5$$Lambda$1(AuthenticationActivity$5 facebookCallback, LoginResult loginResult) {
        this.arg$1 = facebookCallback;
        this.arg$2 = loginResult;
    }

    private static GraphRequest.GraphJSONObjectCallback get$Lambda(AuthenticationActivity$5 facebookCallback, LoginResult loginResult) {
        return new AuthenticationActivity$5$$Lambda$1(facebookCallback, loginResult);
    }

    public static GraphRequest.GraphJSONObjectCallback lambdaFactory$(AuthenticationActivity$5 facebookCallback, LoginResult loginResult) {
        return new AuthenticationActivity$5$$Lambda$1(facebookCallback, loginResult);
    }

    @Override
    public void onCompleted(JSONObject jSONObject, GraphResponse graphResponse) {
        this.arg$1.handleGraphResult(this.arg$2, jSONObject, graphResponse);
    }
}
