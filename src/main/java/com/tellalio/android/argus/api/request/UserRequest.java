package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.User;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Retrieves the user information for a user defined by {@code id}.
 */
public class UserRequest extends AbstractAPIRequest<User> {

    /**
     * The single %s is filled with the user id, URL-encoded by formatURLEncoded.
     */
    private static final String ENCODED_PATH_FORMAT_FOR_USER = "v2/users/%s";

    private String id;

    public UserRequest(@NonNull String userId) {
        this(null, userId);
    }

    /**
     * Constructor that also takes a {@link Session} object.
     *
     * @param session An API session or {@code null}.
     * @param userId the id of the user to query for.
     */
    public UserRequest(Session session, @NonNull String userId) {
        super("GET", session);
        // The null check runs after super, so a null id still fails construction, even though the
        // parameter is annotated @NonNull.
        id = userId;

        if (id == null) {
            throw new NullPointerException("userId cannot be null!");
        }
    }

    @Override
    public String getEncodedPath() {
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER, id);
    }

    @Override
    public User parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();

            JsonNode rootNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootNode);

            // The user is read from the root object of the response.
            User result = objectMapper.treeToValue(rootNode, User.class);
            return result;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }

}
