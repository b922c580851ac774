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
 * Request to trade a facebook access token for an argus one, i.e. : Login
 */
public class FacebookSignRequest extends AbstractAPIRequest<Session> {

    private static final String LOG_TAG = "FacebookSignRequest";

    private String mFacebookAccessToken;

    public FacebookSignRequest(@NonNull final String facebookAccessToken) {
        // No session is passed, and getSession also returns null, so no authorization is sent with
        // this request.
        super("POST", null);
        // Whitespace-only tokens are rejected too; any empty token fails with
        // NullPointerException, not IllegalArgumentException.
        if (facebookAccessToken == null || facebookAccessToken.trim().length() <= 0) {
            throw new NullPointerException("Facebook access token cannot be null nor empty!");
        }

        mFacebookAccessToken = facebookAccessToken;
    }

    /**
     * Always returns {@code null} as to make sure that no authorization is added to the request.
     *
     * @param defaultSession the {@link Session} which would be added as the authorization parameter
     * @return always returns {@code null}
     */
    @Override
    public Session getSession(final Session defaultSession) {
        // force to not have any session, i.e. : the header will not contain our token
        return null;
    }

    @Override
    public String getEncodedPath() {
        return "v2/token";
    }

    @NonNull
    public String getFacebookAccessToken() {
        return mFacebookAccessToken;
    }

    /**
     *
     * @return returns two key/value items in the map: {@code grant_type} and {@code facebook}.
     */
    @Override
    public Map<String, String> getHttpParameters() {
        // The token is sent as a JSON string in the "facebook" parameter, e.g. {"token":"abc"}.
        ObjectNode node = new ObjectNode(JsonNodeFactory.instance);
        node.put("token", getFacebookAccessToken());

        // Initial capacity 4 covers the two entries with room to spare.
        HashMap<String, String> params = new HashMap<>(4);
        params.put("grant_type", "client_credentials");

        try {
            params.put("facebook", getSharedObjectMapper().writeValueAsString(node));
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not include facebook token!", t);
        }
        return params;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("\n{\n");
        // The output does not include the access token itself.
        sb.append("  mFacebookToken = '").append("***").append("'");
        sb.append("\n}");

        return sb.toString();
    }

    @Override
    public Session parseResponse(final InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);

            // Both fields must be present; if either is missing the response is treated as a parse
            // failure.
            if (node.has("user_id") && node.has("access_token")) {
                // A present but null field becomes an empty string rather than null.
                String userId = node.get("user_id").asText("");
                String accessToken = node.get("access_token").asText("");

                return new Session(userId, accessToken);
            }
            // Thrown as an IOException subtype so the catch below wraps it as APIException.
            throw new JsonParseException("Could not parse response!", null);
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }

    /**
     * Builder class for {@link FacebookSignRequest}.
     */
    public static class Builder implements AbstractAPIRequest.Builder<Session> {

        private final String mFacebookAccessToken;

        /**
         * Validation happens only in build(), where an empty token throws.
         */
        public Builder(@NonNull final String facebookAccessToken) {
            mFacebookAccessToken = facebookAccessToken;
        }

        @Override
        public FacebookSignRequest build() {
            return new FacebookSignRequest(mFacebookAccessToken);
        }
    }
}
