/*
 * Fetches activity definitions with a GET from a fixed bundle path, using either the session given
 * at construction or, when that is null, the one the caller passes to getSession. The root of the
 * JSON reply is itself the array of definitions.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ActivitiesRequest extends AbstractAPIRequest<List<ActivityDefinition>> {

    public ActivitiesRequest(Session session) {
        super(HTTP_METHOD_GET, session);
    }

    public ActivitiesRequest() {
        // A null session makes getSession fall back to the caller's session.
        super(HTTP_METHOD_GET, null);
    }

    @Override
    public String getEncodedPath() {
        return "appsupport/bundle/1.0.0/activities2.json";
    }

    @Override
    public List<ActivityDefinition> parseResponse(InputStream responseStream) throws APIException {
        List<ActivityDefinition> result = Collections.emptyList();
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(jsonNode);
            // The whole root is bound as an array, with no wrapping field; if binding yields null
            // or an empty array, the empty list is returned.
            ActivityDefinition[] activityDefinitions = objectMapper.treeToValue(jsonNode, ActivityDefinition[].class);
            if (activityDefinitions != null && activityDefinitions.length > 0) {
                result = Collections.unmodifiableList(Arrays.asList(activityDefinitions));
            }
        } catch (IOException ioe) {
            throw new APIException(ioe);
        }
        return result;
    }
}
