/*
 * Posts a CaloriesSearchLog as JSON to v2/food/searchterm and treats the reply only as a
 * success-or-error signal. getHttpParameters always returns a map with exactly one "json" entry.
 * parseResponse returns an empty string once the reply passes the error check. Callers therefore
 * learn nothing from the result beyond the absence of an APIException.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesSearchLog;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * API request to post searchTerm data.
 *
 * @see CaloriesSearchLog
 */
public class CaloriesSearchLogRequest extends AbstractAPIRequest<String> {

    private static final String LOG_TAG = "CaloriesSearchLogRequest";

    /**
     * The search term data to log.
     */
    private CaloriesSearchLog mSearchLog;

    /**
     * Creates a new request.
     *
     * @param searchLog the search term data
     */
    public CaloriesSearchLogRequest(@NonNull CaloriesSearchLog searchLog) {
        super("POST");
        mSearchLog = searchLog;
    }

    @Override
    public String getEncodedPath() {
        return "v2/food/searchterm";
    }

    @Override
    public Map<String, String> getHttpParameters() {
        final Map<String, String> params = new HashMap<>();
        String toReturn = null;
        try {
            // A fresh mapper is built here, not the shared one used by parseResponse, so settings
            // on the shared mapper do not affect serialization.
            final ObjectMapper mapper = new ObjectMapper();
            toReturn = mapper.writeValueAsString(mSearchLog);
        } catch (JsonProcessingException ex) {
            Log.e(LOG_TAG, "Exception in POST REQUEST", ex);
        }

        // When serialization failed, "{}" is sent so the "json" parameter is never missing.
        if (toReturn == null)
            toReturn = "{}";
        params.put("json", toReturn);

        return params;
    }

    @Override
    public String parseResponse(final InputStream response) throws APIException {
        // The reply body is not read into the result; every successful reply yields this empty
        // string.
        final String result = "";

        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode node = objectMapper.readTree(response);
            // Throws for an error reply. Read or JSON failures become APIException because
            // JsonProcessingException is an IOException.
            ensureNotErrorOrThrowException(node);
        } catch (final IOException ioException) {
            throw new APIException(ioException);
        }
        return result;
    }
}
