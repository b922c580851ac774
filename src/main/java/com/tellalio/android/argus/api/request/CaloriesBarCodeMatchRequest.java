package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FoodSearchData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>CaloriesBarCodeMatchRequest</code> class represents an HTTP <code>GET</code> request used to look up
 * {@link FoodSearchData} by a barcode.
 */
public class CaloriesBarCodeMatchRequest extends AbstractAPIRequest<FoodSearchData> {

    /**
     * The barcode is URL-encoded into the query string by formatURLEncoded.
     */
    private String ENCODED_PATH_FORMAT_FOR_USER = "v2/food?upc=%s";

    /**
     * LOG_TAG on which we will log all messages in logcat.
     */
    private static final String LOG_TAG = CaloriesBarCodeMatchRequest.class.getSimpleName();


    private String mBarcode;

    /**
     * Default constructor for <code>CaloriesBarCodeMatchRequest</code> class.
     *
     * @param barcode the barcode to look up.
     */
    public CaloriesBarCodeMatchRequest(@NonNull String barcode) {
        super(HTTP_METHOD_GET);

        mBarcode = barcode;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncodedPath() {
        return formatURLEncoded(ENCODED_PATH_FORMAT_FOR_USER,mBarcode);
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

            // May be null if the tree maps to nothing; callers should check.
            return foodSearchData;
        } catch (IOException ioe) {
            throw new APIException(ioe);
        }
    }
}
