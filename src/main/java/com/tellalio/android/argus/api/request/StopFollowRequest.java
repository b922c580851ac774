/*
 * Sends a DELETE to "v2/following/<userId>" to stop following a user. It returns true when the
 * reply has no "error" object.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class StopFollowRequest extends AbstractAPIRequest<Boolean> {

    private static final String ENCODED_PATH_FORMAT_FOR_STOP_FOLLOW = "v2/following/%s";

    private String userId;

    public StopFollowRequest(String userId) {
        super("DELETE", null);
        this.userId = userId;
    }

    @Override
    public String getEncodedPath() {
        // userId fills the %s through formatURLEncoded, so "u1" gives "v2/following/u1".
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_STOP_FOLLOW, userId);
    }


    @Override
    public Boolean parseResponse(InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // The reply body is otherwise ignored, so a failure shows up only as an exception.
            return true;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }
}
