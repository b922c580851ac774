/*
 * Fetches the detail of the next workout from a caller-supplied path with a GET and binds the
 * reply to a WorkoutPlanDownloadNextWorkoutDetailModel. Unlike the templated requests, it builds
 * no path itself.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanDownloadNextWorkoutDetailModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public final class WorkoutPlanDownloadNextWorkoutDetailRequest extends AbstractAPIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> {

    private String url;

    /**
     * The caller must pass a value that is already usable as the encoded path; it is stored as
     * given.
     */
    public WorkoutPlanDownloadNextWorkoutDetailRequest(@NonNull String url) {
        super("GET");
        this.url = url;
    }

    @Override
    public String getEncodedPath() {
        // Returned unchanged, with no formatting or encoding applied here.
        return url;
    }

    @Override
    public WorkoutPlanDownloadNextWorkoutDetailModel parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootObject = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootObject);

            // The whole root is bound to the model after the error check; read or bind failures
            // become APIException.
            WorkoutPlanDownloadNextWorkoutDetailModel result = objectMapper.treeToValue(rootObject, WorkoutPlanDownloadNextWorkoutDetailModel.class);

            return result;
        } catch (IOException ioException) {

            throw new APIException(ioException);
        }
    }
}
