package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Request which deletes a CheckIn.
 *
 * @see com.tellalio.android.argus.api.model.CheckIn
 * @see EndPointType#CHECK_IN
 * @see AddNewCheckInRequest
 * @see DeleteCommentRequest
 * @see UpdateCheckInRequest
 */
public class DeleteCheckInRequest extends AbstractAPIRequest<Boolean> {

    private final String mCheckInId;

    public DeleteCheckInRequest(@NonNull final String checkInId) {
        // Passing a null session leaves the choice of session to the base request.
        this(null, checkInId);
    }

    public DeleteCheckInRequest(final Session session, @NonNull final String checkInId) {
        super("DELETE", session);
        mCheckInId = checkInId;
    }

    /**
     * Encodes the check in endpoint path including the check in id.
     *
     * @return the CheckIn endpoint path, including the check in id, which will be performed the request.
     */
    @Override
    public String getEncodedPath() {
        // The id is URL-encoded into the path, e.g. "abc" gives "v2/checkins/abc".
        return formatURLEncoded("v2/checkins/%s", getCheckInId());
    }

    /**
     * @return the {@link com.tellalio.android.argus.api.model.CheckIn}'s id to be deleted.
     */
    public String getCheckInId() {
        return mCheckInId;
    }

    /**
     * In case of success it returns {@code true}. Otherwise it throws an {@link APIException}.
     *
     * @param response the {@link InputStream} containing the server's JsonResponse.
     * @return {@code true} if the check-in was deleted or an {@link APIException} if it couldn't be deleted.
     * @throws APIException can be thrown if the {@link InputStream} contains an error from the server
     * or parsing the response fails.
     * @see #ensureNotErrorOrThrowException(JsonNode)
     */
    @Override
    public Boolean parseResponse(final InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            // The body is parsed only to detect a server error; its content is otherwise ignored.
            ensureNotErrorOrThrowException(node);
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }

        // Reached only when no error was found, so this method never returns false.
        return Boolean.TRUE;
    }

    /**
     * Builder class for {@link DeleteCheckInRequest}.
     */
    public static class Builder implements AbstractAPIRequest.Builder<Boolean> {

        private final String mCheckInId;
        private Session mSession;

        public Builder(@NonNull final String checkInId) {
            mCheckInId = checkInId;
        }

        public Builder setSession(final Session session) {
            mSession = session;
            return this;
        }

        @Override
        public DeleteCheckInRequest build() {
            // A session left unset is passed as null, the same as the one-argument constructor.
            return new DeleteCheckInRequest(mSession, mCheckInId);
        }
    }

}
