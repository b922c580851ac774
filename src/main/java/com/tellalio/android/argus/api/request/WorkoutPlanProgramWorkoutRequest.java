package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * This request downloads a {@link com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout DataProgramWorkout}
 * from the given path string.
 */
public final class WorkoutPlanProgramWorkoutRequest extends AbstractAPIRequest<DataProgramWorkout> {

    /**
     * The path string for the API URL.
     */
    private String path;

    /**
     * Sets the path of the API URL to create a GET request
     */
    public WorkoutPlanProgramWorkoutRequest(@NonNull String path) {
        // The caller supplies the whole encoded path, which is returned unchanged.
        super("GET");

        this.path = path;
    }

    /**
     * Returns the API URL path as a String
     */
    @Override
    public String getEncodedPath() {
        return path;
    }

    /**
     * Formats the response from the server into a {@link DataProgramWorkout DataProgramWorkout} that the method returns
     */
    @Override
    public DataProgramWorkout parseResponse(InputStream response) throws APIException {
        // An error payload from the server throws via ensureNotErrorOrThrowException before
        // mapping is attempted; read and mapping failures surface as APIException.
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode jsonNode = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(jsonNode);

            final DataProgramWorkout result = objectMapper.treeToValue(
                    jsonNode, DataProgramWorkout.class);

            return result;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
