/*
 * Fetches the logged-in user's profile with a GET to v2/users/me and binds the JSON reply to a
 * UserProfile. The reply goes through ensureNotErrorOrThrowException first, and any IOException
 * raised while reading or binding is wrapped in an APIException.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Retrieves the user profile for the user currently logged in.
 */
public class UserProfileRequest extends AbstractAPIRequest<UserProfile> {

    /**
     * This is the same path that UpdateUserProfileRequest POSTs to; only the method differs.
     */
    private static final String ENCODED_PATH_FORMAT_FOR_USER = "v2/users/me";

    public UserProfileRequest() {
        this(null);
    }

    /**
     * Constructor that also takes a {@link Session} object.
     *
     * @param session An API session or {@code null}.
     */
    public UserProfileRequest(Session session) {
        super("GET", session);
    }

    @Override
    public String getEncodedPath() {
        return ENCODED_PATH_FORMAT_FOR_USER;
    }

    @Override
    public UserProfile parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();

            JsonNode rootNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootNode);

            // The whole root is bound here, while UpdateUserProfileRequest reads its profile from
            // a "general" member.
            UserProfile result = objectMapper.treeToValue(rootNode, UserProfile.class);
            return result;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }

}
