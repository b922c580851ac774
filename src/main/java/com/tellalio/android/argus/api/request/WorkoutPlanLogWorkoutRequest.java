/*
 * Logs a finished workout against a schedule with a POST to programs/v1/schedules/{id}/log. The
 * schedule id goes into the path. The workout id is sent as an HTTP parameter named json, which
 * holds a one-field JSON object. The reply body is not mapped: passing the error check gives true.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class WorkoutPlanLogWorkoutRequest extends AbstractAPIRequest<Boolean> {

    private static final String ENCODED_PATH_FORMAT_FOR_USER = "programs/v1/schedules/%s/log";
    private final static String TAG = "WorkoutPlanLogWorkoutRequest";
    private String workoutId;
    private String scheduleID;

    public WorkoutPlanLogWorkoutRequest(@NonNull String scheduleID, String workoutId) {
        super("POST");
        this.scheduleID = scheduleID;
        this.workoutId = workoutId;
    }
    @Override
    public String getEncodedPath() {
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER, scheduleID);
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // Built fresh on each call from the stored workout id.
        Map<String, String> httpParameters = new HashMap<>();

        // This uses ObjectMapperProvider.getSharedJsonInstance, not getSharedObjectMapper as the
        // response parsing does.
        ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
        ObjectNode root = objectMapper.createObjectNode();
        // A workoutId of "w1" gives {"workout_id":"w1"}; a null workoutId gives
        // {"workout_id":null}.
        root.put("workout_id", workoutId);

        try {
            String json = objectMapper.writeValueAsString(root);
            httpParameters.put("json", json);
        } catch (JsonProcessingException jpe)
        {
            // If serialisation fails, the error is only logged and the map comes back empty,
            // without the json entry.
            Log.e(TAG, "JsonProcessingException httpparameters ",jpe);
        }

        return httpParameters;
    }

    @Override
    public Boolean parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootObject = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootObject);
            // True only means the reply parsed and passed the check; failures arrive as
            // APIException.
            return true;
        } catch (IOException ioException) {

            throw new APIException(ioException);
        }
    }


}
