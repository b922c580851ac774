package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;
import android.util.Pair;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Comment;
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
 * Retrieve comments and likes for one entity (if it has comments and likes).
 *
 */
public class CommentsAndLikesRequest extends AbstractAPIRequest<Pair<List<Like>, List<Comment>>> {
    /**
     * Appended to the endpoint's base path; the single %s takes the parent id, and both likes and
     * comments are asked for in one call.
     */
    private static final String ENCODED_PATH_FORMAT_FOR_COMMENTS_AND_LIKES = "/%s/comments,likes";
    /**
     * Picks the base path and so which kind of entity the parent id refers to.
     */
    private final EndPointType mEndPointType;
    private final String mParentId;

    /**
     * Builder for CommentsAndLikesRequest.
     */
    public static class Builder implements AbstractAPIRequest.Builder<Pair<List<Like>, List<Comment>>> {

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
         * Creates a new comments and likes request based on set parameters.
         * @return a new comments and likes request.
         */
        @Override
        public CommentsAndLikesRequest build() {
            return new CommentsAndLikesRequest(mSession, mEndPointType, mParentId);
        }
    }

    /**
     * Constructs a new instance of CommentsAndLikesRequest.
     *
     * @param endPointType The End point type
     * @param parentId     The comments parent id
     */
    public CommentsAndLikesRequest(@NonNull EndPointType endPointType, @NonNull String parentId) {
        this(null, endPointType, parentId);
    }

    /**
     * Constructs a new instance of CommentsAndLikesRequest.
     *
     * @param session      The client session
     * @param endPointType The End point type
     * @param parentId     The comments parent id
     * @see com.tellalio.android.argus.api.request.CommentsAndLikesRequest.Builder Builder
     */
    public CommentsAndLikesRequest(Session session, @NonNull EndPointType endPointType, @NonNull String parentId) {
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
     * Get the comments parent id
     *
     * @return the comments parent id
     */
    @NonNull
    public String getParentId() {
        return mParentId;
    }

    /**
     * Get the End point type
     *
     * @return the End point type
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
        // The endpoint's own path is concatenated before formatting, so any % in it would also be
        // read as a format directive.
        return formatURLEncoded(getEndPointType().getEndPointPath() + ENCODED_PATH_FORMAT_FOR_COMMENTS_AND_LIKES, getParentId());
    }

    /**
     * Parses response InputStream and creates two {@link java.util.List}:
     * one of {@link Like} and one of {@link Comment}.
     * <p/>
     * If a list is missing or empty in the response, an empty unmodifiable
     * {@link java.util.List} is used.
     *
     * @param response The response InputStream.
     * @return The response object.
     * @throws APIException Parsing / Internal errors.
     */
    @Override
    public Pair<List<Like>, List<Comment>> parseResponse(final InputStream response) throws APIException {
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);

            // A reply with neither list is an error, but a reply with just one of them is
            // accepted.
            if (!node.has("likes") && !node.has("comments")) {
                throw new JsonParseException("Could not parse response!", null);
            }

            // A missing list stays as a shared immutable empty list rather than null.
            List<Like> likesList = Collections.emptyList();
            List<Comment> commentsList = Collections.emptyList();

            if (node.has("likes")) {
                final Like[] likes = objectMapper.treeToValue(node.get("likes"), Like[].class);
                // A JSON null or an empty array leaves the empty default in place.
                if (likes != null && likes.length > 0) {
                    // Wrapped so callers cannot change the list; Arrays.asList is backed by the
                    // parsed array.
                    likesList = Collections.unmodifiableList(Arrays.asList(likes));
                }
            }

            if (node.has("comments")) {
                final Comment[] comments = objectMapper.treeToValue(node.get("comments"), Comment[].class);
                if (comments != null && comments.length > 0) {
                    commentsList = Collections.unmodifiableList(Arrays.asList(comments));
                }
            }

            final Pair<List<Like>, List<Comment>> result = new Pair<>(likesList, commentsList);

            return result;
        } catch (final IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
