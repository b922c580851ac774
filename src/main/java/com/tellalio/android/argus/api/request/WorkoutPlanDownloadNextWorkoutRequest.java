/*
 * Fetches the next workout from a path given by the caller and binds the JSON reply to a
 * DataProgramWorkout. The path is used exactly as passed, and the reply passes
 * ensureNotErrorOrThrowException before binding.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public final class WorkoutPlanDownloadNextWorkoutRequest extends AbstractAPIRequest<DataProgramWorkout> {
    private String url;
    public WorkoutPlanDownloadNextWorkoutRequest(@NonNull String url) {
        super("GET");
        this.url = url;
    }

    @Override
    public String getEncodedPath() {
        // No template or encoding is applied, so the stored url must already be in encoded path
        // form.
        return url;
    }

    @Override
    public DataProgramWorkout parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootObject = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootObject);

            // The reply is bound to DataProgramWorkout, a workoutplan data class, not to an api
            // model class; a read or bind failure becomes an APIException.
            DataProgramWorkout result = objectMapper.treeToValue(rootObject, DataProgramWorkout.class);

            return result;
        } catch (IOException ioException) {

            throw new APIException(ioException);
        }
    }
}
