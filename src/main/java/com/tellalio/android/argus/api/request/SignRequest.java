/*
 * Builds the token request used for both sign-in and sign-up. Email and password go as HTTP
 * parameters to "v2/token", and createAccount tells the server which of the two is meant. The
 * request carries no session, since getSession returns null, and parseResponse turns the reply's
 * user_id and access_token into a new Session. The nested Builder collects the same three values
 * and forwards them to the constructor.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

final public class SignRequest extends AbstractAPIRequest<Session> {

    public enum Mode {
        IN, UP
    }

    private final String mEmail;
    private final String mPassword;
    private final Mode mMode;

    public SignRequest(@NonNull String email, @NonNull String password, Mode mode) {
        // Starts with no session; the override of getSession below keeps it that way.
        super("POST",(Session) null);
        mEmail = email;
        mPassword = password;
        // A null mode defaults to sign-in, so a Builder on which setMode was never called builds
        // an IN request.
        mMode = mode != null ? mode : Mode.IN;
    }

    /**
     * Not interested in a session object 
     * @param defaultSession  
     * @return null
     */
    @Override
    public Session getSession(Session defaultSession) {
        return null;
    }

    @Override
    public String getEncodedPath() {
        return "v2/token";
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // Capacity 4 matches the four parameters put below.
        Map<String, String> params = new HashMap<String, String>(4);
        params.put("grant_type", "password");
        params.put("email", mEmail);
        params.put("password", mPassword);
        // Only Mode.UP sends "true"; IN sends "false".
        params.put("createAccount", mMode == Mode.UP ? "true" : "false");
        return params;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(this.getClass().getSimpleName());
        result.append("\n");
        result.append("{\n");
        result.append("  mEmail = '").append(mEmail).append("'");
        // the password is masked so it does not end up in logs
        result.append(",\n  mPassword = '").append("***").append("'");
        result.append(",\n  mSignMode = ").append(mMode);
        result.append("\n");
        result.append("}");
        return result.toString();
    }

    @Override
    public Session parseResponse(InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // Both fields must be present; otherwise a JsonParseException is thrown, caught below
            // as an IOException and wrapped in APIException.
            if (!node.has("user_id") || !node.has("access_token")) {
                throw new JsonParseException("Could not parse response!", null);
            }
            // Both values are read as text and become the user id and token of the returned
            // Session.
            Session session = new Session(node.get("user_id").asText(""), node.get("access_token").asText(""));
            return session;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }

    /**
     * Builder for sign requests
     */
    public static class Builder implements AbstractAPIRequest.Builder<Session> {

        private final String mEmail;
        private final String mPassword;
        /**
         * Stays null until setMode is called, and the SignRequest constructor then maps null to
         * IN.
         */
        private Mode mMode;

        public Builder(@NonNull String email, @NonNull String password) {
            mEmail = email;
            mPassword = password;
        }


        /**
         * Returns void, so unlike UnlikeRequest.Builder.addSession this setter cannot be chained.
         */
        public void setMode(Mode mode) {
            mMode = mode;
        }

        @Override
        public SignRequest build() {
            return new SignRequest(mEmail, mPassword, mMode);
        }
    }
}
