/*
 * Sends a POST to "v2/following" asking to follow one user. The body is the JSON object
 * {"followUserId":"<userId>"}, and the reply, after the error check, is bound to
 * StartFollowResponse.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.StartFollowResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.RequestBody;

public class StartFollowRequest extends AbstractAPIRequest<StartFollowResponse> {

    private String userId;

    public StartFollowRequest(String userId) {
        // No session is passed to the superclass.
        super("POST", null);
        this.userId = userId;
    }

    @Override
    public String getEncodedPath() {
        return "v2/following";
    }

    @Override
    public RequestBody getRequestBody() {
        ObjectNode jsonNode = new ObjectNode(JsonNodeFactory.instance);
        // ObjectNode.put writes a null userId as JSON null rather than failing.
        jsonNode.put("followUserId", userId);
        // Unlike ShareRequest, this body is raw JSON sent with JSON_MEDIA_TYPE, not a URL-encoded
        // form field.
        return RequestBody.create(JSON_MEDIA_TYPE, jsonNode.toString());
    }

    @Override
    public StartFollowResponse parseResponse(InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            StartFollowResponse startFollowResponse = objectMapper.treeToValue(node, StartFollowResponse.class);
            return startFollowResponse;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }
}
