package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CaloriesFoodSearchModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>CaloriesFoodSearchRequest</code> class represents an HTTP <code>GET</code> request used to search foods
 * by a text, returning a {@link CaloriesFoodSearchModel}.
 */
public class CaloriesFoodSearchRequest extends AbstractAPIRequest<CaloriesFoodSearchModel> {

    /**
     * Search text is URL-encoded into the query; spaces become "+".
     */
    private String ENCODED_PATH_FORMAT_FOR_USER = "v2/food/search?q=%s";

    /**
     * LOG_TAG on which we will log all messages in logcat.
     */
    private static final String LOG_TAG = CaloriesFoodSearchRequest.class.getSimpleName();


    private String searchText;

    /**
     * Default constructor for <code>CaloriesFoodSearchRequest</code> class.
     *
     * @param search the text to search for.
     */
    public CaloriesFoodSearchRequest(@NonNull String search) {
        super(HTTP_METHOD_GET);

        // No null check; a null text makes encoding fail, and the raw "%s" format is then used as
        // the path.
        searchText=search;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncodedPath() {
        // With the default locale argument Locale.US the format does not vary with device
        // language.
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER,searchText);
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
            CaloriesFoodSearchModel
                    caloriesFoodSearchModel = objectMapper.treeToValue(jsonNode, CaloriesFoodSearchModel.class);

            return caloriesFoodSearchModel;
        } catch (IOException ioe) {
            throw new APIException(ioe);
        }
    }
}
