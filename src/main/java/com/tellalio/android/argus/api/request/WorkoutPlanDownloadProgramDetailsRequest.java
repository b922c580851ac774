/*
 * Fetches the workout list of one program with a GET to programs/v1/programs/{serverId}/workouts.
 * The reply passes ensureNotErrorOrThrowException and is then bound to a
 * WorkoutPlanProgramDetailsModel; IOExceptions are wrapped in APIException.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanProgramDetailsModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public final class WorkoutPlanDownloadProgramDetailsRequest extends AbstractAPIRequest<WorkoutPlanProgramDetailsModel> {

    private static final String ENCODED_PATH_FORMAT_FOR_USER = "programs/v1/programs/%s/workouts";

    private String mServerId;

    /**
     * The server id is kept as given; it is only placed in the path when getEncodedPath is called.
     */
    public WorkoutPlanDownloadProgramDetailsRequest(@NonNull String serverId) {
        super("GET");
        mServerId = serverId;
    }

    @Override
    public String getEncodedPath() {
        // The single %s slot takes mServerId, so server id "42" targets program 42's workouts.
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER, mServerId);
    }

    @Override
    public WorkoutPlanProgramDetailsModel parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootObject = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootObject);

            // The whole root is bound, with no wrapper member.
            WorkoutPlanProgramDetailsModel result = objectMapper.treeToValue(rootObject, WorkoutPlanProgramDetailsModel.class);
            return result;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }

}
