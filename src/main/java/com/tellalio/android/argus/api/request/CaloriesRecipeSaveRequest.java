/*
 * Sends a FoodSearchData object to the fixed path v2/data/recipes/ with the HTTP method given by
 * the caller, and reads the reply back as a FoodSearchData. The object is serialized with Jackson
 * into one JSON string carried under the "json" parameter. getEncodedPath and getHttpParameters
 * describe the outgoing request. parseResponse turns the reply stream into the result after
 * checking it for a server error.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CaloriesRecipeSaveRequest extends AbstractAPIRequest<FoodSearchData> {

    private static final String LOG_TAG = "CaloriesRecipeSaveRequest";


    private String path = "";
    private String mMethod = "";

    private FoodSearchData mapData;

    /**
     * getEncodedPath returns this fixed path for every instance.
     */
    private String ENCODED_PATH_FORMAT_FOR_USER = "v2/data/recipes/";

    public CaloriesRecipeSaveRequest(@NonNull String path, @NonNull String method, FoodSearchData mapData) {
        super(method);
        this.path = path;
        this.mapData = mapData;
    }

    @Override
    public String getEncodedPath() {
        return ENCODED_PATH_FORMAT_FOR_USER;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // With no data there are no parameters at all, so null is returned rather than an empty
        // map.
        if (mapData == null) return null;

        final Map<String, String> params = new HashMap<>();

        final ObjectMapper mapper = new ObjectMapper();
        final String toReturn;
        try {
            // If serialization fails, the error is logged and the map comes back empty, with no
            // "json" entry.
            toReturn = mapper.writeValueAsString(mapData);
            params.put("json", toReturn);
        } catch (JsonProcessingException e) {
            Log.e(LOG_TAG, "JsonProcessingException while getHttpParameters " + e, e);
        }

        return params;
    }

    @Override
    public FoodSearchData parseResponse(final InputStream response) throws APIException {
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            // JsonProcessingException extends IOException, so malformed JSON and stream failures
            // both end up as APIException in the catch below.
            final JsonNode node = objectMapper.readTree(response);
            // The error check runs before mapping, so an error reply is thrown rather than read as
            // recipe data.
            ensureNotErrorOrThrowException(node);
            final FoodSearchData result = objectMapper.treeToValue(node, FoodSearchData.class);
            return result;
        } catch (final IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
