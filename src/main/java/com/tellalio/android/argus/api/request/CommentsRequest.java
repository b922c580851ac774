package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Comment;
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
 * API request to get {@link com.tellalio.android.argus.api.model.Comment} objects from server.
 *
 */
public class CommentsRequest extends AbstractAPIRequest<List<Comment>> {

    /**
     * Appended to the endpoint's base path; %s takes the parent id.
     */
    private static final String ENCODED_PATH_FORMAT_FOR_COMMENTS = "/%s/comments";
    private final EndPointType mEndPointType;
    private final String mParentId;

    /**
     * Builder for CommentsRequest.
     */
    public static class Builder implements AbstractAPIRequest.Builder<List<Comment>> {

        private final EndPointType mEndPointType;
        private final String mParentId;
        private Session mSession;

        /**
         * Arguments are not checked here; the request constructor throws on null.
         */
        public Builder(@NonNull EndPointType endPointType, @NonNull String parentId) {
            mEndPointType = endPointType;
            mParentId = parentId;
        }

        public Builder addSession(Session session) {
            mSession = session;
            return this;
        }

        /**
         * Creates a new comments request based on set parameters.
         * @return a new comments request.
         */
        @Override
        public CommentsRequest build() {
            return new CommentsRequest(mSession, mEndPointType, mParentId);
        }
    }

    /**
     * Constructs a new instance of CommentsRequest.
     *
     * @param endPointType The End point type
     * @param parentId     The comments parent id
     */
    public CommentsRequest(@NonNull EndPointType endPointType, @NonNull String parentId) {
        this(null, endPointType, parentId);
    }

    /**
     * Constructs a new instance of CommentsRequest.
     *
     * @param session      The client session
     * @param endPointType The End point type
     * @param parentId     The comments parent id
     * @see com.tellalio.android.argus.api.request.CommentsRequest.Builder Builder
     */
    public CommentsRequest(Session session, @NonNull EndPointType endPointType, @NonNull String parentId) {
        super("GET", session);
        mEndPointType = endPointType;
        // Explicit null checks, because @NonNull is not enforced at runtime.
        if (mEndPointType == null) {
            throw new NullPointerException("End point type cannot be null!");
        }
        mParentId = parentId;
        if (mParentId == null) {
            throw new NullPointerException("Comments parent id cannot be null!");
        }
    }

    /**
     * Get the comments parent id.
     *
     * @return the comments parent id.
     */
    @NonNull
    public String getParentId() {
        return mParentId;
    }

    /**
     * Get the End point type.
     *
     * @return the End point type.
     */
    public EndPointType getEndPointType() {
        return mEndPointType;
    }

    /**
     * Gets request's encoded path.
     *
     * @return The encoded path.
     * @see #formatURLEncoded(String, Object...)
     */
    @Override
    public String getEncodedPath() {
        // The endpoint path is part of the format string, so only the parent id is substituted.
        return formatURLEncoded(getEndPointType().getEndPointPath() + ENCODED_PATH_FORMAT_FOR_COMMENTS, getParentId());
    }

    /**
     * Parses response InputStream and creates {@link java.util.List} of {@link Comment}
     * <p/>
     * If {@link java.util.List} is empty then it will create an empty unmodifiable
     * {@link java.util.List} object.
     *
     * @param response The response InputStream.
     * @return The response object.
     * @throws com.tellalio.android.argus.api.APIException Parsing / Internal errors.
     */
    @Override
    public List<Comment> parseResponse(final InputStream response) throws APIException {
        // The empty immutable default is returned when the server sends an empty array or null.
        List<Comment> result = Collections.emptyList();
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // A reply without a "comments" field is an error, not an empty result.
            if (!node.has("comments")) {
                throw new JsonParseException("Could not parse response!", null);
            }
            final Comment[] array = objectMapper.treeToValue(node.get("comments"), Comment[].class);
            if (array != null && array.length > 0) {
                // Callers get a read-only view over the parsed array.
                result = Collections.unmodifiableList(Arrays.asList(array));
            }
            return result;
        } catch (final IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
