package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Request which removes a Comment. It returns with {@code true} if the comment was deleted.
 *
 * @see AddNewCommentRequest
 */
public class DeleteCommentRequest extends AbstractAPIRequest<Boolean> {

    /**
     * Appended to the endpoint path, so the full format has two placeholders: parent id, then
     * comment id.
     */
    private static final String ENCODED_PATH_FORMAT_FOR_COMMENT = "/%s/comments/%s";

    private final EndPointType mEndPointType;

    private final String mParentId;

    private final String mCommentId;

    public DeleteCommentRequest(@NonNull final EndPointType endPointType,
                                @NonNull final String parentId, @NonNull final String commentId) {
        this(null, endPointType, parentId, commentId);
    }

    public DeleteCommentRequest(final Session session, @NonNull final EndPointType endPointType,
                                @NonNull final String parentId, @NonNull final String commentId) {
        super("DELETE", session);

        mEndPointType = endPointType;
        mParentId = parentId;
        mCommentId = commentId;
    }

    public String getParentId() {
        return mParentId;
    }

    public String getCommentId() {
        return mCommentId;
    }

    public EndPointType getEndPointType() {
        return mEndPointType;
    }

    @Override
    public String getEncodedPath() {
        // Only the ids are filled into the format, e.g. NEWS_FEED with ids "p1" and "c2" gives
        // "v2/newsfeed/p1/comments/c2". The endpoint path is joined as written and carries no
        // leading slash.
        return formatURLEncoded(getEndPointType().getEndPointPath()
                + ENCODED_PATH_FORMAT_FOR_COMMENT, getParentId(), getCommentId());
    }

    /**
     * Transform the {@link InputStream} response into the requested type from the current class.
     *
     * @param response the {@link InputStream} containing the server's JsonResponse.
     * @return an {@link Boolean} instance of the parsed {@code InputStream}.
     * @throws APIException can be thrown if the {@link InputStream} contains an error from the server
     * or parsing the response fails.
     * @see #ensureNotErrorOrThrowException(JsonNode)
     */
    @Override
    public Boolean parseResponse(final InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            // Any error in the body is thrown here; a body with no error means the comment was
            // deleted.
            ensureNotErrorOrThrowException(node);
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }

        // Never false: every failure leaves this method as an APIException.
        return true;
    }

    /**
     * Builder class for {@link DeleteCommentRequest}.
     */
    public static class Builder
            implements AbstractAPIRequest.Builder<Boolean> {


        private final EndPointType mEndPointType;
        private final String mParentId;
        private final String mCommentId;
        private Session mSession;

        public Builder(@NonNull final EndPointType endPointType,
                       @NonNull final String parentId, @NonNull final String commentId) {
            mEndPointType = endPointType;
            mParentId = parentId;
            mCommentId = commentId;
        }

        /**
         * Optional; without it the request is built with a null session.
         */
        public Builder addSession(final Session session) {
            mSession = session;
            return this;
        }

        @Override
        public DeleteCommentRequest build() {
            return new DeleteCommentRequest(mSession, mEndPointType, mParentId, mCommentId);
        }
    }
}
