/*
 * Fetches the details of one workout within a program with a GET to
 * programs/v1/programs/{serverId}/workouts/{id}/details. Both ids are stored in the constructor
 * and put into the path by getEncodedPath. The reply passes ensureNotErrorOrThrowException and is
 * bound to a WorkoutPlanProgramWorkoutDetailsModel, with IOExceptions wrapped in APIException.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanProgramWorkoutDetailsModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public final class WorkoutPlanDownloadProgramWorkoutDetailsRequest extends AbstractAPIRequest<WorkoutPlanProgramWorkoutDetailsModel> {

    private static final String ENCODED_PATH_FORMAT_FOR_USER = "programs/v1/programs/%s/workouts/%s/details";

    private String mServerId;
    private String mId;

    /**
     * The arguments go into the path in the same order as here, program id first, then workout id.
     */
    public WorkoutPlanDownloadProgramWorkoutDetailsRequest(@NonNull String serverId, @NonNull String id) {
        super("GET");
        mServerId = serverId;
        mId = id;
    }

    @Override
    public String getEncodedPath() {
        // The slots are filled in argument order: serverId "42" and id "7" give the program 42,
        // workout 7 details path.
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER, mServerId, mId);
    }

    @Override
    public WorkoutPlanProgramWorkoutDetailsModel parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootObject = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootObject);

            WorkoutPlanProgramWorkoutDetailsModel result = objectMapper.treeToValue(rootObject, WorkoutPlanProgramWorkoutDetailsModel.class);
            return result;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }

}
