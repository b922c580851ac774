/*
 * Sends a request to a path the caller gives and binds the whole JSON reply to a FoodSearchData.
 * The one-argument constructor makes a GET with no parameters. The three-argument constructor
 * takes any HTTP method, and when food data is given, getHttpParameters serialises it to JSON as
 * the single "json" parameter.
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

/**
 * The <code>CaloriesFoodDetailRequest</code> class represents an HTTP request on a given path which returns
 * a {@link FoodSearchData} object, optionally sending one as the <code>json</code> parameter.
 */
public class CaloriesFoodDetailRequest extends AbstractAPIRequest<FoodSearchData>{


    /**
     * LOG_TAG on which we will log all messages in logcat.
     */
    private static final String LOG_TAG = CaloriesFoodDetailRequest.class.getSimpleName();


    /**
     * Null means getHttpParameters returns null and no parameters are sent; only the
     * three-argument constructor sets it.
     */
    private FoodSearchData mapData;
    /**
     * Returned as is by getEncodedPath, so the caller must pass a path that is already encoded.
     */
    private  String path;

    public CaloriesFoodDetailRequest(@NonNull String path)
    {
        super(HTTP_METHOD_GET);
        this.path=path;
    }
    public CaloriesFoodDetailRequest(@NonNull String path, @NonNull String method, FoodSearchData mapData)
    {
        super(method);
        this.path=path;
        this.mapData= mapData;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        if(mapData == null)
        {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        // A new mapper with default settings is built on each call, so the shared mapper's
        // configuration does not apply to this JSON.
        ObjectMapper mapper = new ObjectMapper();
        String toReturn = null;
        try {
            toReturn = mapper.writeValueAsString(mapData);
            params.put("json", toReturn);
        }catch (JsonProcessingException e)
        {
            // When serialisation fails, the error is logged and an empty map is returned, so the
            // request goes out without the "json" parameter.
            Log.e(LOG_TAG, "JsonProcessingException while getHttpParameters " + e, e);
        }
        return params;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncodedPath() {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FoodSearchData parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(jsonNode);
            FoodSearchData foodSearchData = objectMapper.treeToValue(jsonNode, FoodSearchData.class);

            return foodSearchData;
        } catch (IOException ioe) {
            throw new APIException(ioe);
        }
    }
}
