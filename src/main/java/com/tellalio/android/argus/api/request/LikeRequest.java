/*
 * Posts a like on a parent item. The endpoint type and parent id chosen at construction form the
 * path, and the server's JSON reply is mapped into a Like. A session is optional: the short
 * constructor, and a Builder without addSession, pass null.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Likes a specified parent.
 */
public class LikeRequest extends AbstractAPIRequest<Like> {
    // Required values for request creation:
    private final EndPointType mEndPointType;
    private final String mParentId;

    private static final String ENCODED_PATH_FORMAT_FOR_LIKES = "/%s/likes";

    /**
     * Constructor.
     */
    public LikeRequest(@NonNull final EndPointType endPointType, @NonNull final String parentId) {
        this(null, endPointType, parentId);
    }

    /**
     * Constructor.
     */
    public LikeRequest(final Session session, @NonNull final EndPointType endPointType, @NonNull final String parentId) {
        super("POST", session);

        // Neither argument is checked here, so a null endpoint type only fails later, when
        // getEncodedPath calls it.
        mEndPointType = endPointType;
        mParentId = parentId;
    }

    public String getParentId() {
        return mParentId;
    }

    public EndPointType getEndPointType() {
        return mEndPointType;
    }

    @Override
    public String getEncodedPath() {
        // The endpoint's own path is placed before the likes suffix, and then the id is
        // substituted: an endpoint path P and parent id 42 give P/42/likes.
        return formatURLEncoded(getEndPointType().getEndPointPath() + ENCODED_PATH_FORMAT_FOR_LIKES, getParentId());
    }

    @Override
    public Like parseResponse(InputStream responseStream) throws APIException {
        Like like;
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode response = objectMapper.readTree(responseStream);

            // The shared error check runs first, and then the whole reply object is mapped to
            // Like.
            ensureNotErrorOrThrowException(response);

            like = objectMapper.treeToValue(response, Like.class);

        } catch(IOException ioException) {
            throw new APIException(ioException);
        }

        return like;
    }

    public static class Builder implements AbstractAPIRequest.Builder<Like> {
        // Required values for building new request:
        private final EndPointType mEndPointType;
        private final String mParentId;

        // Optional values for request creation:
        private Session mSession;

        /**
         * Constructor.
         */
        public Builder(@NonNull final EndPointType endPointType, @NonNull final String parentId) {
            mEndPointType = endPointType;
            mParentId = parentId;
        }

        /**
         * Returns this so that calls can be chained before build().
         */
        public Builder addSession(final Session session) {
            mSession = session;

            return this;
        }

        @Override
        public LikeRequest build() {
            return new LikeRequest(mSession, mEndPointType, mParentId);
        }
    }
}
