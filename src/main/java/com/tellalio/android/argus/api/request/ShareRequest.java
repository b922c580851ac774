/*
 * Sends a POST to "v2/share" that shares one check-in. getRequestBody builds
 * {"checkin":{"id":...}}, serializes it with the shared mapper, URL-encodes it and sends it as a
 * form field named json. parseResponse checks the reply for an "error" object and binds the rest
 * to ShareResponse.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.ShareResponse;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import okhttp3.RequestBody;

/**
 * An API request to share a check-in.
 */
public class ShareRequest extends AbstractAPIRequest<ShareResponse> {

    private static final String TAG = ShareRequest.class.getSimpleName();

    private String checkinId;

    public ShareRequest(@NonNull String checkinId) {
        this(null, checkinId);
    }

    public ShareRequest(Session session, @NonNull String checkinId) {
        super("POST", session);
        this.checkinId = checkinId;
    }

    @Override
    public RequestBody getRequestBody() {
        RequestBody body = null;
        try {
            // The id is nested under "checkin", so the JSON sent is
            // {"checkin":{"id":"<checkinId>"}}.
            ObjectNode checkInNode = new ObjectNode(JsonNodeFactory.instance);
            checkInNode.put("id", checkinId);

            ObjectNode rootNode = new ObjectNode(JsonNodeFactory.instance);
            rootNode.set("checkin", checkInNode);

            String json = "json=";
            // The JSON text is URL-encoded as UTF-8 after the "json=" prefix, so the body is one
            // form field; for example {"checkin":{"id":"7"}} becomes
            // json=%7B%22checkin%22%3A%7B%22id%22%3A%227%22%7D%7D.
            json += URLEncoder.encode(getSharedObjectMapper().writeValueAsString(rootNode), "UTF-8");
            body = RequestBody.create(URL_ENCODED_X_WWW_FORM_MEDIA_TYPE,
                    json);
        } catch (Throwable t) {
            // Any failure is logged and swallowed, leaving body null, so this method never throws.
            Log.e(TAG, "Could not create check in url encoded form representation!", t);
        }
        return body;
    }

    @Override
    public String getEncodedPath() {
        return "v2/share";
    }

    @Override
    public ShareResponse parseResponse(InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // Binds the whole top-level object to ShareResponse.
            ShareResponse shareResponse = objectMapper.treeToValue(node, ShareResponse.class);
            return shareResponse;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }
}
