package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The <code>TellalioSignRequest</code> represents the HTTP POST request that exchanges a login access token
 * for a {@link Session}.
 */
public class TellalioSignRequest extends AbstractAPIRequest<Session> {

    /**
     * LOG_TAG on which we will log all messages in logcat.
     */
    private static final String LOG_TAG = "GooglePlusSignRequest";

    /**
     * A login access token that represents an user.
     */
    private String mLoginAccessToken;

    /**
     * Constructor for the <code>TellalioSignRequest</code> class.
     *
     * @param loginAccessToken the login access token of an <code>user</code>; must not be null nor empty.
     */
    public TellalioSignRequest(@NonNull String loginAccessToken) {
        // The check runs after super, since the superclass constructor must be called first.
        super(HTTP_METHOD_POST);
        // Whitespace-only tokens are rejected too; both cases throw NullPointerException.
        if (loginAccessToken == null || loginAccessToken.trim().length() <= 0) {
            throw new NullPointerException("Google Plus access token cannot be null nor empty!");
        }
        mLoginAccessToken = loginAccessToken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Session getSession(Session secureSession) {
        //This request is used to GET the session... so it will always be without one!
        return null;
    }

    @Override
    public String getEncodedPath() {
        return "v2/token";
    }

    /**
     * Returns the login access token that represents an <code>user</code>.
     *
     * @return the login access token that represents an <code>user</code>.
     */
    @NonNull
    public String getLoginAccessToken() {
        return mLoginAccessToken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getHttpParameters() {
        HashMap<String, String> map = new HashMap<>();
        try {
            // The token is sent as the "code" parameter.
            map.put("code", getLoginAccessToken());
        } catch (Throwable th) {
            Log.e(LOG_TAG, "Could not include login token!", th);
        }
        return map;
    }

    @Override
    public String toString() {
        // The output does not include the login token itself.
        StringBuilder stringBuilder = new StringBuilder((getClass().getSimpleName()));
        stringBuilder.append("\n{\n");
        stringBuilder.append("  mLoginAccessToken = '").append("***").append("'");
        stringBuilder.append("\n}");
        return stringBuilder.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Session parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(jsonNode);
            Session secureSession = null;
            // Both fields are required; if either is missing a parse error is thrown, so this
            // method never returns null.
            if (jsonNode.has("user_id") && jsonNode.has("access_token")) {
                secureSession = new Session(jsonNode.get("user_id").asText(""), jsonNode.get("access_token").asText(""));
            } else {
                throw new JsonParseException("Could not parse response!", null);
            }
            return secureSession;
        } catch (IOException ioe) {
            throw new APIException(ioe);
        }
    }

    /**
     * The <code>Builder</code> class builds <code>TellalioSignRequest</code> entities.
     */
    public static class Builder implements AbstractAPIRequest.Builder<Session> {

        /**
         * The access token passed to the built request.
         */
        private final String mGoogleAccessToken;

        /**
         * Constructor for the <code>Builder</code> class.
         *
         * @param googleAccessToken the access token passed to the built request.
         */
        public Builder(@NonNull String googleAccessToken) {
            // Not validated here; build() throws NullPointerException for a null or blank token.
            mGoogleAccessToken = googleAccessToken;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public TellalioSignRequest build() {
            return new TellalioSignRequest(mGoogleAccessToken);
        }
    }
}
