/*
 * POSTs a daily step count to "v2/ping" as JSON shaped
 * {"steps":{"steps":...,"daynumber":...,"timestamp":...,"timezone":...}}. No HTTP parameters are
 * sent. A reply without an "error" object counts as success, so parseResponse either yields true
 * or throws.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.RequestBody;

public class StepsPingRequest extends AbstractAPIRequest<Boolean> {

    private static final String TAG = StepsPingRequest.class.getSimpleName();

    private int mSteps;
    private long mDayNumber;
    private long mTimestamp;
    /**
     * Sent as a JSON number that may be fractional, for example 5.5, exactly as the caller passed
     * it.
     */
    private double mTimezoneOffset;

    public StepsPingRequest(int steps, long dayNumber, long epochtime, double timezone) {
        this(null, steps, dayNumber, epochtime, timezone);
    }

    public StepsPingRequest(Session session, int steps, long dayNumber, long epochtime, double timezone) {
        super("POST", session);
        mSteps = steps;
        mDayNumber = dayNumber;
        mTimestamp = epochtime;
        mTimezoneOffset = timezone;
    }

    @Override
    public String getEncodedPath() {
        return "v2/ping";
    }



    @Override
    public Map<String, String> getHttpParameters() {
        // Returns null rather than an empty map, because all data travels in the body.
        return null;
    }

    @Override
    public RequestBody getRequestBody() {
        RequestBody body = null;
        try {
                ObjectNode rootNode = new ObjectNode(JsonNodeFactory.instance);
                ObjectNode jsonNode = new ObjectNode(JsonNodeFactory.instance);
                jsonNode.put("steps", mSteps);
                jsonNode.put("daynumber", mDayNumber);
                jsonNode.put("timestamp", mTimestamp);
                jsonNode.put("timezone", mTimezoneOffset);
                // The four values are nested under a "steps" key that repeats an inner field name,
                // so 1200 steps gives {"steps":{"steps":1200,...}}.
                rootNode.set("steps", jsonNode);

                String json = getSharedObjectMapper().writeValueAsString(rootNode);
                body = RequestBody.create(JSON_MEDIA_TYPE,
                        json);
        } catch (Throwable t) {
            // Failures are logged and swallowed, so this method returns null instead of throwing.
            Log.e(TAG, "Could not create request body!", t);
        }
        return body;
    }

    @Override
    public Boolean parseResponse(InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // The tree is read only for the error check; its content is otherwise ignored.
            return true;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }
}
