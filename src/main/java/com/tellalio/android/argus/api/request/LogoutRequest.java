/*
 * Ends the session by sending DELETE to v2/token, the same path the Google sign-in request POSTs
 * to, and reports success as a Boolean. The session may be passed directly, set through the
 * Builder's setSession, or left null by the no-argument constructor.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Logouts the user.
 */
public class LogoutRequest extends AbstractAPIRequest<Boolean> {

    public LogoutRequest() {
        this(null);
    }

    public LogoutRequest(final Session session) {
        super("DELETE", session);
    }

    @Override
    public String getEncodedPath() {
        return "v2/token";
    }

    @Override
    public Boolean parseResponse(InputStream responseStream) throws APIException {
        Boolean result;
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode response = objectMapper.readTree(responseStream);

            ensureNotErrorOrThrowException(response);

            // Any JSON object reply counts as success. A non-object reply, such as an array,
            // raises JsonParseException, which is caught below and rethrown as APIException, so
            // this method never returns false.
            if(response.isObject()) {
                result = true;
            } else {
                throw new JsonParseException("Could not parse response!", null);
            }

        } catch(IOException ioException) {
            throw new APIException(ioException);
        }

        return result;
    }

    public static class Builder implements AbstractAPIRequest.Builder<Boolean> {

        // Optional values for request creation:
        private Session mSession;


        /**
         * Sets the session used by the request.
         */
        public Builder setSession(final Session session) {
            // Optional; if it is never called, build() creates the request with a null session.
            mSession = session;

            return this;
        }

        /**
         * Builds new instance of {@link LogoutRequest} with specified parameters.
         *
         * @return Newly created {@link LogoutRequest} with specified parameters.
         */
        @Override
        public LogoutRequest build() {
            return new LogoutRequest(mSession);
        }
    }
}
