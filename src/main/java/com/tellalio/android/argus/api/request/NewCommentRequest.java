package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.Tag;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.RequestBody;

/**
 * Request for commenting a specified parent.
 */
public class NewCommentRequest extends AbstractAPIRequest<Comment> {
    private static final String ENCODED_PATH_FORMAT_FOR_COMMENTS = "/%s/comments";
    private static final String TAG = "NewCommentRequest";
    // Required values for request creation:
    private final EndPointType mEndPointType;
    private final String mParentId;
    private final String mComment;
    private final List<Tag> mTags;

    /**
     * Constructor.
     * @param endPointType {@link EndPointType} that determines which type of parent user comments on.
     * @param parentId Parent identifier.
     * @param tags Tags (friends) mentioned in comment
     */
    public NewCommentRequest(@NonNull final EndPointType endPointType, @NonNull final String parentId, @NonNull final String comment, @NonNull final List<Tag> tags) {
        this(null, endPointType, parentId, comment, tags);
    }

    /**
     * Constructor.
     *
     * @param session {@link Session} object.
     * @param endPointType {@link EndPointType} that determines which type of parent user comments on.
     * @param parentId Parent identifier.
     * @param tags Tags (friends) mentioned in comment
     */
    public NewCommentRequest(final Session session, @NonNull final EndPointType endPointType, @NonNull final String parentId, @NonNull final String comment, @NonNull final List<Tag> tags) {
        super("POST", session);

        mEndPointType = endPointType;
        mParentId = parentId;
        // None of the arguments are checked; a null endpoint or parent id only fails in
        // getEncodedPath().
        mComment = comment;
        mTags = tags;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getComment() {
        return mComment;
    }

    /**
     * Returns the caller's list as passed, with no copy made, and is null only if null was passed.
     */
    @Nullable
    public List<Tag> getTag() {
        return mTags;
    }

    public EndPointType getEndPointType() {
        return mEndPointType;
    }

    @Override
    public String getEncodedPath() {
        // Only the parent id is URL-encoded; the endpoint path is joined unencoded before
        // "/%s/comments".
        return formatURLEncoded(getEndPointType().getEndPointPath() + ENCODED_PATH_FORMAT_FOR_COMMENTS, getParentId());
    }

    @Override
    public RequestBody getRequestBody() {
        RequestBody body = null;
        try {
            // Body shape: {"comment": "...", "tags": [...]}, where each tag is serialized by the
            // shared mapper.
            ObjectNode cData = new ObjectNode(JsonNodeFactory.instance);
            cData.put("comment", mComment);

            // With null tags the "tags" key is omitted entirely; an empty list still sends "tags":
            // [].
            if (mTags != null) {
                ArrayNode tagArray = cData.putArray("tags");
                for (Tag tag : mTags) {
                    tagArray.add(getSharedObjectMapper().valueToTree(tag));
                }
            }
            // Convert to string
            final String data = getSharedObjectMapper().writeValueAsString(cData);
            body = RequestBody.create(JSON_MEDIA_TYPE, data);
        } catch (Throwable thr) {
            Log.e(TAG, "Could not create request body!", thr);
        }
        return body;
    }


    @Override
    public Comment parseResponse(InputStream responseStream) throws APIException {
        Comment comment;
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode response = objectMapper.readTree(responseStream);

            // Checked first so an error reply is thrown instead of being mapped into a Comment.
            ensureNotErrorOrThrowException(response);

            comment = objectMapper.treeToValue(response, Comment.class);
        } catch(IOException ioException) {
            throw new APIException(ioException);
        }
        return comment;
    }

    public static class Builder implements AbstractAPIRequest.Builder<Comment> {
        // Required values for building new request:
        private final EndPointType mEndPointType;
        private final String mParentId;
        private final String mComment;
        private final List<Tag> mTags;

        // Optional values for request creation:
        private Session mSession;

        /**
         * Constructor.
         * @param endPointType Determines parent type on which user will comment.
         * @param parentId Identifier of parent on which user will comment.
         */
        public Builder(@NonNull final EndPointType endPointType, @NonNull final String parentId, @NonNull final String comment, @NonNull final List<Tag> tags) {
            mEndPointType = endPointType;
            mParentId = parentId;
            mComment = comment;
            mTags = tags;
        }

        public Builder addSession(final Session session) {
            mSession = session;

            return this;
        }

        @Override
        public NewCommentRequest build() {
            return new NewCommentRequest(mSession, mEndPointType, mParentId, mComment, mTags);
        }
    }
}
