package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.sanitizers.CheckInSanitizers;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import junit.framework.Assert;

import okhttp3.RequestBody;

/**
 * Creates new check in.
 */
public class NewCheckInRequest extends AbstractAPIRequest<CheckIn> {
    private static final String LOG_TAG = "NewCheckInRequest";

    // Required values for request creation:
    private final ICheckIn mCheckIn;

    /**
     * Constructor.
     *
     * @param checkIn New user supplied check in model.
     */
    public NewCheckInRequest(@NonNull final ICheckIn checkIn) {
        this(null, checkIn);
    }

    /**
     * Constructor.
     *
     * @param session Session object.
     * @param checkIn New user supplied check in model.
     */
    public NewCheckInRequest(final Session session, @NonNull final ICheckIn checkIn) {
        super("POST", session);

        // Sanitizing check in, leaving only known fields:
        mCheckIn = CheckInSanitizers.sanitizeCheckIn(checkIn);

        // Sanitizing may return null; this assertion fails at construction time rather than when
        // the body is built.
        Assert.assertNotNull("Check-in cannot be null at this point!", mCheckIn);
    }

    @Override
    public String getEncodedPath() {
        return "v2/checkins";
    }

    @NonNull
    public ICheckIn getCheckIn() {
        return mCheckIn;
    }

    @Override
    public RequestBody getRequestBody() {
        // Returns null when serialization fails; the error is only logged, so callers must
        // tolerate a missing body.
        RequestBody body = null;
        try {
            // Convert the check in to json node
            final JsonNode checkInJsonNode = getSharedObjectMapper().valueToTree(mCheckIn);

            // Create a json string
            final String checkInJson = getSharedObjectMapper().writeValueAsString(checkInJsonNode);
            body = RequestBody.create(JSON_MEDIA_TYPE, checkInJson);
        } catch (Throwable thr) {
            Log.e(LOG_TAG, "Could not create check in json representation!", thr);
        }
        return body;
    }

    @Override
    public CheckIn parseResponse(InputStream responseStream) throws APIException {
        CheckIn createdCheckIn;
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode response = objectMapper.readTree(responseStream);

            // Checked before mapping so an error reply never becomes a CheckIn.
            ensureNotErrorOrThrowException(response);

            createdCheckIn = objectMapper.treeToValue(response, CheckIn.class);
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }

        return createdCheckIn;
    }

    public static class Builder implements AbstractAPIRequest.Builder<CheckIn> {
        // Required values for request creation:
        private final ICheckIn mCheckIn;

        // Optional values for request creation:
        private Session mSession;

        /**
         * Constructor.
         *
         * @param checkIn New user supplied check in.
         */
        public Builder(@NonNull final ICheckIn checkIn) {
            // Stored as given; sanitizing and the null check happen only when build() calls the
            // constructor.
            mCheckIn = checkIn;
        }

        public Builder setSession(final Session session) {
            mSession = session;

            return this;
        }

        @Override
        public NewCheckInRequest build() {
            return new NewCheckInRequest(mSession, mCheckIn);
        }
    }
}
