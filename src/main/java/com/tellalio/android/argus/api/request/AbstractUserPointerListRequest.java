/*
 * Base for GET requests whose reply is a JSON object holding a "data" array of UserPointer
 * objects; subclasses supply only the path and any parameters. Parsing reads the JSON tree and
 * rejects a server "error" object. It then binds "data" to UserPointer objects.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The <code>AbstractUserPointerListRequest</code> class is the base for HTTP <code>GET</code> requests that return a list of
 * {@link UserPointer} entities read from the <code>data</code> field of the response.
 */
public abstract class AbstractUserPointerListRequest extends AbstractAPIRequest<List<UserPointer>> {

    /**
     * Default constructor of <code>AbstractUserPointerListRequest</code> class.
     */
    public AbstractUserPointerListRequest() {
        super(HTTP_METHOD_GET);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserPointer> parseResponse(InputStream responseStream) throws APIException {
        // Stays empty when "data" is null or an empty array; a non-empty array is wrapped
        // read-only so callers cannot change the result.
        List<UserPointer> result = Collections.emptyList();
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(jsonNode);
            if (jsonNode.has("data")) {
                UserPointer[] userPointers = objectMapper.treeToValue(jsonNode.get("data"), UserPointer[].class);
                if (userPointers != null && userPointers.length > 0) {
                    result = Collections.unmodifiableList(Arrays.asList(userPointers));
                }
            } else {
                // A reply without "data" counts as malformed. JsonParseException is an
                // IOException, so the catch below wraps it in APIException like any read failure.
                throw new JsonParseException("Could not parse response!", null);
            }
        } catch (IOException ioe) {
            throw new APIException(ioe);
        }
        return result;
    }
}
