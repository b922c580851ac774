/*
 * Cancels a workout schedule with a PUT to programs/v1/schedules/{id}/cancel and returns whether
 * the server reports it as cancelled. The schedule id is stored in the constructor and inserted
 * into the path by getEncodedPath. The body is an empty JSON object. The result is read from the
 * "canceled" member of the reply.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.RequestBody;

public final class WorkoutPlanCancelProgramRequest extends AbstractAPIRequest<Boolean> {

    private static final String TAG = "WorkoutPlanCancelProgramRequest";

    private static final String ENCODED_PATH_FORMAT_FOR_USER = "programs/v1/schedules/%s/cancel";

    private String scheduleID;

    public WorkoutPlanCancelProgramRequest(@NonNull String scheduleID) {
        super("PUT");
        this.scheduleID = scheduleID;
        // Writes the schedule id to the verbose log each time a request is built.
        Log.v(TAG, "scheduleId "+scheduleID);
    }

    @Override
    public String getEncodedPath() {
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER, scheduleID);
    }
    @Override
    public RequestBody getRequestBody() {
        // Sends an empty JSON object as the PUT body.
        return RequestBody.create(JSON_MEDIA_TYPE, "{}");
    }
    @Override
    public Boolean parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootObject = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootObject);

            boolean canceled = false;
            // A reply without "canceled" yields false, not an exception.
            if(rootObject.has("canceled"))
                canceled = rootObject.get("canceled").asBoolean(false);
            return canceled;
        } catch (IOException ioException) {

            throw new APIException(ioException);
        }
    }
}
