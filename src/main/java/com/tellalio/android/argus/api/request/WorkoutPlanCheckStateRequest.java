/*
 * Asks for the next state of a workout schedule with a GET to programs/v1/schedules/{id}/next. The
 * schedule id is given to the constructor and inserted into the path by formatURLEncoded. The
 * whole JSON reply is bound to a WorkoutPlanCheckStateModel after it passes
 * ensureNotErrorOrThrowException. Read or bind failures become APIException.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanCheckStateModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public final class WorkoutPlanCheckStateRequest extends AbstractAPIRequest<WorkoutPlanCheckStateModel> {

    private static final String ENCODED_PATH_FORMAT_FOR_USER = "programs/v1/schedules/%s/next";
    private String scheduleID;
    public WorkoutPlanCheckStateRequest(@NonNull String scheduleID) {
        super("GET");
        this.scheduleID = scheduleID;
    }

    @Override
    public String getEncodedPath() {
        // scheduleID fills the single %s slot, so a schedule id "abc" targets the schedule abc's
        // next endpoint.
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER, scheduleID);
    }

    @Override
    public WorkoutPlanCheckStateModel parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootObject = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootObject);

            WorkoutPlanCheckStateModel result = objectMapper.treeToValue(rootObject, WorkoutPlanCheckStateModel.class);

            return result;
        } catch (IOException ioException) {

            throw new APIException(ioException);
        }
    }
}
