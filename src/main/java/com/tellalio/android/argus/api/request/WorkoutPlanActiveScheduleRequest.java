/*
 * Fetches the currently active workout schedule with a GET to programs/v1/schedules/active and
 * binds the whole JSON reply to a WorkoutPlanActiveScheduleModel. No session is passed, so only
 * the method is given to the superclass. The reply passes through ensureNotErrorOrThrowException
 * before binding, and IOExceptions are wrapped in APIException.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanActiveScheduleModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class WorkoutPlanActiveScheduleRequest extends AbstractAPIRequest<WorkoutPlanActiveScheduleModel> {
    public WorkoutPlanActiveScheduleRequest() {
        super("GET");
    }

    @Override
    public String getEncodedPath() {
        // A fixed path with no identifier, unlike the other schedule requests, which insert a
        // schedule id.
        return "programs/v1/schedules/active";
    }

    @Override
    public WorkoutPlanActiveScheduleModel parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootObject = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootObject);

            WorkoutPlanActiveScheduleModel result = objectMapper.treeToValue(rootObject, WorkoutPlanActiveScheduleModel.class);

            return result;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
