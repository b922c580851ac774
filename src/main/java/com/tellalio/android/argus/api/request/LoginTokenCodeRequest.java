/*
 * Fetches a temporary login token code with a GET to v2/token/tempcode. After the shared error
 * check, it maps the whole JSON reply onto a LoginTokenCodeModel. It is built through the
 * one-argument superclass constructor, which takes no session.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.LoginTokenCodeModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Retrieves temporary login token code.
 */
public final class LoginTokenCodeRequest extends AbstractAPIRequest<LoginTokenCodeModel> {
    private final static String TAG = "LoginTokenCodeRequest";

    /**
     * Constructor.
     */
    public LoginTokenCodeRequest() {
        super("GET");
    }

    @Override
    public String getEncodedPath() {
        return "v2/token/tempcode";
    }

    @Override
    public LoginTokenCodeModel parseResponse(InputStream responseStream) throws APIException {
        LoginTokenCodeModel loginTokenCodeModel;
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode response = objectMapper.readTree(responseStream);

            ensureNotErrorOrThrowException(response);

            loginTokenCodeModel = objectMapper.treeToValue(response, LoginTokenCodeModel.class);
        } catch(IOException ioException) {
            // Stream, parse and mapping failures all reach the caller as APIException rather than
            // IOException.
            throw new APIException(ioException);
        }

        return loginTokenCodeModel;
    }
}
