/*
 * A GET to "v2/page" that sends a "limit" query parameter and maps the "pages" array of the JSON
 * reply to BlogPage objects. No session is ever attached, because getSession returns null instead
 * of the base-class fallback.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.BlogPage;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>BlogPagesRequest</code> class represents an HTTP request that returns a list of items, {@link BlogPage} entities.
 */
public class BlogPagesRequest extends AbstractAPIRequest<List<BlogPage>> {

    /**
     * Sent verbatim as the limit parameter with no range check, so zero or negative values reach
     * the server as given.
     */
    private final int mLimit;

    /**
     * Default constructor for the class.
     *
     * @param limit <code>int</code> value that corresponds to the limit of {@link BlogPage} objects
     *              to be returned.
     */
    public BlogPagesRequest(int limit) {
        super(AbstractAPIRequest.HTTP_METHOD_GET);
        mLimit = limit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Session getSession(Session secureSession) {
        // Ignores both the caller's session and any session the base class holds.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncodedPath() {
        return "v2/page";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getHttpParameters() {
        HashMap<String, String> map = new HashMap<>();
        // For example, a limit of 20 yields the single parameter "limit" = "20".
        map.put(AbstractAPIRequest.HTTP_PARAM_LIMIT_KEY, String.valueOf(mLimit));
        return map;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<BlogPage> parseResponse(InputStream responseStream) throws APIException {
        List<BlogPage> result = Collections.emptyList();
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(jsonNode);
            if (jsonNode.has("pages")) {
                BlogPage[] blogPages = objectMapper.treeToValue(jsonNode.get("pages"), BlogPage[].class);
                if (blogPages != null && blogPages.length > 0) {
                    // This list is not wrapped read-only: Arrays.asList gives a fixed-size list
                    // backed by the array. A null or empty "pages" array leaves the empty list.
                    result = Arrays.asList(blogPages);
                }
            } else {
                // A missing "pages" field raises an IOException, which the catch below wraps in
                // APIException.
                throw new JsonParseException("Could not parse response!", null);
            }
        } catch (IOException ioe) {
            throw new APIException(ioe);
        }
        return result;
    }
}
