package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanUpdateSubscribedReceiptModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This request uploads the user's latest receipt to the server,
 * so the receipt needs to be provided as a JSON string on this
 * request's instantiation.
 * <p>
 * The response is a confirmation if everything went
 * properly or else an exception.
 */
public final class WorkoutPlanUpdateSubscribedReceiptRequest extends AbstractAPIRequest<WorkoutPlanUpdateSubscribedReceiptModel> {

    /**
     * Receipt JSON sent as is; it is not validated or parsed here.
     */
    private String json;

    /**
     * Creates a POST request that uploads the given receipt.
     *
     * @param json The receipt in a JSON string.
     */
    public WorkoutPlanUpdateSubscribedReceiptRequest(String json) {
        // Always a POST to the fixed assets path, whatever receipt is given.
        super("POST");

        this.json = json;
    }

    /**
     * All server communication for this request will direct through the assets endpoint
     */
    @Override
    public String getEncodedPath() {
        return "v2/assets";
    }

    /**
     * Returns the json that will be uploaded to the server.
     */
    @Override
    public Map<String, String> getHttpParameters() {
        final HashMap<String, String> params = new HashMap<String, String>();
        // A null receipt is put into the map as a null value; what the transport does with it
        // depends on AbstractAPIRequest.
        params.put("json", json);
        return params;
    }

    /**
     * Parses the response into a {@link WorkoutPlanUpdateSubscribedReceiptModel
     * WorkoutPlanUpdateSubscribedReceiptModel}.
     * <p>
     * If the response can not be transformed, an exception is thrown.
     */
    @Override
    public WorkoutPlanUpdateSubscribedReceiptModel parseResponse(InputStream response) throws APIException {
        // The server reply is checked for an error payload first, then mapped; any read or mapping
        // IOException is wrapped in APIException.
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode jsonNode = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(jsonNode);

            final WorkoutPlanUpdateSubscribedReceiptModel result = objectMapper.treeToValue(
                    jsonNode, WorkoutPlanUpdateSubscribedReceiptModel.class);

            return result;
        } catch (IOException e) {

            throw new APIException(e);
        }
    }

}
