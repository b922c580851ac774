package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanDownloadNextWorkoutDetailModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * This request downloads the details of a workout from the given path string.
 */
public final class WorkoutPlanWorkoutDetailRequest extends AbstractAPIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> {

    /**
     * The path string for the API URL.
     */
    private String path;

    /**
     * Sets the path of the API URL to create a GET request
     */
    public WorkoutPlanWorkoutDetailRequest(@NonNull String path) {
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
     * Formats the response from the server into a {@link WorkoutPlanDownloadNextWorkoutDetailModel
     * WorkoutPlanDownloadNextWorkoutDetailModel} that the method returns
     */
    @Override
    public WorkoutPlanDownloadNextWorkoutDetailModel parseResponse(InputStream response) throws APIException {
        // An error payload throws before mapping; read and mapping failures become APIException.
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode jsonNode = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(jsonNode);

            final WorkoutPlanDownloadNextWorkoutDetailModel result = objectMapper.treeToValue(
                    jsonNode, WorkoutPlanDownloadNextWorkoutDetailModel.class);

            return result;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
