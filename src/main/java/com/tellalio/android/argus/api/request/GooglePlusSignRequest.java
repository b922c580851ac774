/*
 * Exchanges a Google access token for a Session. The constructor validates the token.
 * getHttpParameters sends the token as a JSON string alongside a client-credentials grant type, in
 * a POST to v2/token. parseResponse builds the Session from the user id and access token in the
 * reply. The request is created without a session, and the Builder only stores the token, so
 * validation happens when build() runs the constructor.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Signs in user through his Google account.
 */
public class GooglePlusSignRequest extends AbstractAPIRequest<Session> {
    private static final String LOG_TAG = "GooglePlusSignRequest";

    // Required values for request creation:
    private String mGooglePlusAccessToken;

    public GooglePlusSignRequest(@NonNull final String googlePlusAccessToken) {
        super("POST", null);

        // A blank token such as "  " trims to length zero and is rejected just like null, so every
        // constructed request carries a non-blank token.
        if(googlePlusAccessToken != null && googlePlusAccessToken.trim().length() > 0) {
            mGooglePlusAccessToken = googlePlusAccessToken;
        } else {
            throw new NullPointerException("Google Plus access token cannot be null nor empty!");
        }
    }

    @Override
    public Session getSession(Session session) {
        return null;
    }

    @Override
    public String getEncodedPath() {
        return "v2/token";
    }

    @NonNull
    public String getGooglePlusAccessToken() {
        return mGooglePlusAccessToken;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        ObjectNode googlePlusToken = new ObjectNode(JsonNodeFactory.instance);
        googlePlusToken.put("token", getGooglePlusAccessToken());

        Map<String, String> httpParams = new HashMap<String, String>(4);
        httpParams.put("grant_type", "client_credentials");

        // If serialising the token node fails, the error is logged and the map is returned with
        // only grant_type, so the failure never reaches the caller.
        try{
            httpParams.put("google", getSharedObjectMapper().writeValueAsString(googlePlusToken));
        } catch (Throwable thr) {
            Log.e(LOG_TAG, "Could not include Google Plus token!", thr);
        }

        return httpParams;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(this.getClass().getSimpleName());
        builder.append("\n{\n");
        // The token is masked so that logging this request does not print it.
        builder.append("  mGooglePlusAccessToken = '").append("***").append("'");
        builder.append("\n}");
        return builder.toString();
    }

    @Override
    public Session parseResponse(InputStream responseStream) throws APIException {
        Session session;
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode response = objectMapper.readTree(responseStream);

            // Runs the shared error check before any fields are read.
            ensureNotErrorOrThrowException(response);

            // Both user_id and access_token must be present. A missing one raises
            // JsonParseException, which is an IOException subclass, so the catch below rethrows it
            // as APIException.
            if(response.has("user_id") && response.has("access_token")) {
                session = new Session(response.get("user_id").asText(""), response.get("access_token").asText(""));
            } else {
                throw new JsonParseException("Could not parse response!", null);
            }

        } catch(IOException ioException) {
            throw new APIException(ioException);
        }

        return session;
    }


    /**
     * Builder model for constructing new sign up request.
     */
    public static class Builder implements AbstractAPIRequest.Builder<Session> {
        // Required values for request creation:
        private final String mGoogleAccessToken;

        public Builder(@NonNull final String googleAccessToken) {
            mGoogleAccessToken = googleAccessToken;
        }

        /**
         * Builds new instance of {@link GooglePlusSignRequest} with specified parameters.
         *
         * @return Newly created {@link GooglePlusSignRequest} with specified parameters.
         */
        @Override
        public GooglePlusSignRequest build() {
            return new GooglePlusSignRequest(mGoogleAccessToken);
        }
    }
}
