package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.DiscoverRecommendations;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request which retrieves {@link DiscoverRecommendations} for the current
 * {@link com.tellalio.android.argus.api.model.User}.
 *
 * @see com.tellalio.android.argus.api.model.User
 * @see com.tellalio.android.argus.api.model.User.Follower
 * @see com.tellalio.android.argus.api.model.User.Following
 */
public class DiscoverRecommendationsRequest
        extends AbstractAPIRequest<DiscoverRecommendations> {

    public DiscoverRecommendationsRequest() {
        this(null);
    }

    public DiscoverRecommendationsRequest(final Session session) {
        super("GET", session);
    }

    @Override
    public String getEncodedPath() {
        return "v2/discover/recommendations";
    }

    /**
     * Transform the {@link InputStream} response into the requested type from the current class.
     *
     * @param response the {@link InputStream} containing the server's JsonResponse.
     * @return an structure of {@link DiscoverRecommendations}'s from the parsed {@code InputStream}.
     * @throws APIException can be thrown if the {@link InputStream} contains an error from the server
     * or parsing the response fails.
     * @see #ensureNotErrorOrThrowException(JsonNode)
     * @see DiscoverRecommendations
     */
    @Override
    public DiscoverRecommendations parseResponse(final InputStream response)
            throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);

            // The whole root node is mapped, not a child field.
            return objectMapper.treeToValue(node, DiscoverRecommendations.class);
        } catch (IOException ioException) {
            // Mapping failures are wrapped so callers only handle APIException.
            throw new APIException(ioException);
        }
    }

    /**
     * Builder class for {@link DiscoverRecommendationsRequest}.
     */
    public static class Builder
            implements AbstractAPIRequest.Builder<DiscoverRecommendations> {

        private Session mSession;

        public Builder setSession(final Session session) {
            mSession = session;
            return this;
        }

        @Override
        public DiscoverRecommendationsRequest build() {
            // A session left unset is passed as null.
            return new DiscoverRecommendationsRequest(mSession);
        }
    }
}
