/*
 * Sends a recipe request with a caller-chosen HTTP method and binds the JSON reply to a
 * CaloriesFoodSearchModel. The caller's path is used whenever it is non-empty. With an empty path,
 * a PUT made through the four-argument constructor targets the recipe ID under "v2/data/recipes/",
 * and any other request uses the collection path. Food data, when given, is serialised as the
 * single "json" parameter.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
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
 * The <code>CaloriesRecipeRequest</code> class represents an HTTP request on recipes which returns a
 * {@link CaloriesFoodSearchModel} object, optionally sending a {@link FoodSearchData} as the <code>json</code> parameter.
 */
public class CaloriesRecipeRequest extends AbstractAPIRequest<CaloriesFoodSearchModel> {


    /**
     * LOG_TAG on which we will log all messages in logcat.
     */
    private static final String LOG_TAG = CaloriesRecipeRequest.class.getSimpleName();
    /**
     * Each constructor overwrites this value, and only an empty string lets getEncodedPath pick
     * one of the built-in recipe paths.
     */
    private String path="";
    /**
     * Kept apart from the base-class method and set only by the four-argument constructor. With
     * the other constructors it stays empty, so the PUT branch is not taken.
     */
    private String mMethod="";
    private String  ENCODED_PATH_FORMAT_FOR_USER = "v2/data/recipes/";

    private String ENCODED_PATH_FORMAT_FOR_USER_PUT = "v2/data/recipes/%s";

    private String mRecipeId;
    private FoodSearchData mapData;

    public CaloriesRecipeRequest(@NonNull String recipePath, @NonNull String method)
    {
        super(method);
        path=recipePath;
    }

    public CaloriesRecipeRequest(@NonNull String path, @NonNull String method, FoodSearchData mapData)
    {
        super(method);
        this.path=path;
        this.mapData=mapData;
    }
    public CaloriesRecipeRequest(@NonNull String path, @NonNull String method, FoodSearchData mapData, String recipeId)
    {
        super(method);
        mMethod=method;
        this.path=path;
        this.mapData=mapData;
        this.mRecipeId = recipeId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncodedPath() {
        if(path.length() > 0)
        {
            return path;
        }
        // Example: empty path, method "put" and recipe ID "a b" give "v2/data/recipes/a+b".
        // equalsIgnoreCase accepts any letter case, and URLEncoder turns the space into a plus
        // sign.
        if(mMethod.length() > 0 && mMethod.equalsIgnoreCase("PUT")) {
            return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER_PUT, mRecipeId);
        }
        // Reached when the path is empty and the request is not a PUT built with the four-argument
        // constructor.
        return ENCODED_PATH_FORMAT_FOR_USER;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        if(mapData == null)
        {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        String toReturn = null;
        try {
            toReturn = mapper.writeValueAsString(mapData);
            params.put("json", toReturn);
        }catch (JsonProcessingException e)
        {
            // On serialisation failure the map comes back empty, so no "json" parameter is sent.
            Log.e(LOG_TAG, "JsonProcessingException while getHttpParameters ", e);
        }
        return params;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CaloriesFoodSearchModel parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(jsonNode);
            CaloriesFoodSearchModel caloriesFoodSearchModel = objectMapper.treeToValue(jsonNode, CaloriesFoodSearchModel.class);

            return caloriesFoodSearchModel;
        } catch (IOException ioe) {
            throw new APIException(ioe);
        }
    }
}
