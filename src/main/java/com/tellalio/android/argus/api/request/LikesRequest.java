/*
 * Fetches the likes of a parent item with a GET. The endpoint type and parent id build the path
 * the same way LikeRequest does, and parseResponse turns the reply into a read-only or empty list.
 * Unlike LikeRequest, the constructor rejects null arguments up front, and this also covers values
 * passed through the Builder.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Request for retrieving likes of a specified parent.
 */
public class LikesRequest extends AbstractAPIRequest<List<Like>> {
    // Required values for request creation:
    private final EndPointType mEndPointType;
    private final String mParentId;

    private static final String ENCODED_PATH_FORMAT_FOR_LIKES = "/%s/likes";

    /**
     * Constructor.
     */
    public LikesRequest(@NonNull final EndPointType endPointType, @NonNull final String parentId) {
        this(null, endPointType, parentId);
    }

    /**
     * Constructor.
     */
    public LikesRequest(final Session session, @NonNull final EndPointType endPointType, @NonNull final String parentId) {
        super("GET", session);

        mEndPointType = endPointType;
        // Both required values are checked right after assignment, so a null endpoint type or
        // parent id throws NullPointerException before the request can be used.
        if(mEndPointType == null) {
            throw new NullPointerException("End point type cannot be null!");
        }

        mParentId = parentId;
        if(mParentId == null) {
            throw new NullPointerException("Comments parent id cannot be null!");
        }
    }

    @NonNull
    public String getParentId() {
        return mParentId;
    }

    public EndPointType getEndPointType() {
        return mEndPointType;
    }

    @Override
    public String getEncodedPath() {
        // An endpoint path P and parent id 42 give P/42/likes.
        return formatURLEncoded(getEndPointType().getEndPointPath() + ENCODED_PATH_FORMAT_FOR_LIKES, getParentId());
    }

    @Override
    public List<Like> parseResponse(InputStream responseStream) throws APIException {
        // Starts as an empty list, so a likes array that is present but empty or maps to null
        // still returns a non-null list.
        List<Like> likesResponse = Collections.emptyList();
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode response = objectMapper.readTree(responseStream);

            ensureNotErrorOrThrowException(response);

            // Three reply shapes are handled. A likes array is mapped to Like objects. A reply
            // with count but no likes yields an empty list. Anything else raises
            // JsonParseException, which the IOException catch rewraps as APIException.
            if(response.has("likes")) {
                final Like[] likesArray = objectMapper.treeToValue(response.get("likes"), Like[].class);
                if(likesArray != null && likesArray.length > 0) {
                    // The array is wrapped read-only, so callers cannot add or remove entries.
                    likesResponse = Collections.unmodifiableList(Arrays.asList(likesArray));
                }
            } else if(response.has("count")) {
                likesResponse = Collections.emptyList();
            } else {
                throw new JsonParseException("Could not parse response!", null);
            }

        } catch(IOException ioException) {
            throw new APIException(ioException);
        }

        return likesResponse;
    }

    public static class Builder implements AbstractAPIRequest.Builder<List<Like>> {
        // Required values for building new request:
        private final EndPointType mEndPointType;
        private final String mParentId;

        // Optional values for request creation:
        private Session mSession;

        /**
         * Constructor.
         * @param endPointType Determines parent type for which likes will be retrieved.
         * @param parentId Identifier of parent for which likes will be retrieved.
         */
        public Builder(@NonNull final EndPointType endPointType, @NonNull final String parentId) {
            mEndPointType = endPointType;
            mParentId = parentId;
        }

        /**
         * The session is optional; without this call, build() passes null.
         */
        public Builder addSession(final Session session) {
            mSession = session;

            return this;
        }

        @Override
        public LikesRequest build() {
            // Null required values given to the Builder's constructor are only rejected here, by
            // the request constructor's checks.
            return new LikesRequest(mSession, mEndPointType, mParentId);
        }
    }
}
