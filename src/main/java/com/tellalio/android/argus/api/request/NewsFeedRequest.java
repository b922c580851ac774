/*
 * Loads one news feed by id with a GET to v2/newsfeed/<id>, and maps the reply onto a NewsFeed
 * after the shared error check. The session is optional; the one-argument constructor passes null.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.NewsFeed;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Requests a {@link NewsFeed} by its identifier.
 */
public class NewsFeedRequest extends AbstractAPIRequest<NewsFeed> {
    private static final String ENCODED_PATH_FORMAT_FOR_FRAGMENT = "/%s";

    private String mNewsFeedId;

    /**
     * Constructor.
     */
    public NewsFeedRequest(String newsFeedId) {
        this(null, newsFeedId);
    }

    /**
     * Constructor.
     *
     * @param session Session object.
     */
    public NewsFeedRequest(final Session session, String newsFeedId) {
        super("GET", session);
        // The id is stored without a check and is only used when getEncodedPath builds the path.
        mNewsFeedId = newsFeedId;
    }


    @Override
    public String getEncodedPath() {
        // formatURLEncoded substitutes the id into the path format, so an id of 42 gives
        // v2/newsfeed/42.
        return formatURLEncoded("v2/newsfeed/%s", mNewsFeedId);
    }

    @Override
    public NewsFeed parseResponse(InputStream responseStream) throws APIException {
        NewsFeed newsFeed;
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode response = objectMapper.readTree(responseStream);

            ensureNotErrorOrThrowException(response);

            newsFeed = objectMapper.treeToValue(response, NewsFeed.class);
        } catch (IOException ioException) {
            // Read, parse and mapping failures reach the caller as APIException.
            throw new APIException(ioException);
        }
        return newsFeed;
    }
}
