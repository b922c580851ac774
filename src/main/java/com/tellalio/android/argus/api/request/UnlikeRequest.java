package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * An API request to unlike an end point.
 */
public class UnlikeRequest extends AbstractAPIRequest<Boolean>{

    //region - Constants.
    private static final String ENCODED_PATH_FORMAT_FOR_LIKES = "/%s/likes";
    //endregion

    //region - Members.
    private final EndPointType mEndPointType;
    private final String mParentId;
    //endregion

    //region - Constructors.
    /**
     * Constructs an Unlike Request object. Not a signed request.
     * @param type type indicating the end point type
     * @param parentId id of the end point
     */
    public UnlikeRequest(@NonNull EndPointType type, @NonNull String parentId) {
        // Passes a null session to the full constructor.
        this(null, type, parentId);
    }

    /**
     * Constructs an Unlike Request object.
     * @param session to be used for signature (if needed)
     * @param type type indicating the end point type
     * @param parentId id of the end point per type given
     */
    public UnlikeRequest(Session session, @NonNull EndPointType type, @NonNull String parentId) {
        super("DELETE", session);
        mEndPointType = type;
        mParentId = parentId;
    }
    //endregion

    //region - Helper methods.
    public String getParentId() {
        return mParentId;
    }

    public EndPointType getEndPointType() {
        return mEndPointType;
    }
    //endregion

    //region - AbstractAPIRequest.
    @Override
    public String getEncodedPath() {
        // The endpoint path is prefixed to "/%s/likes", and the parent id fills %s, giving
        // <endpoint path>/<parentId>/likes.
        return formatURLEncoded(getEndPointType().getEndPointPath()+ENCODED_PATH_FORMAT_FOR_LIKES,
                getParentId());
    }

    @Override
    public Boolean parseResponse(InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // Returns true whenever the response has no error object.
            return true;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }
    //endregion

    /**
     * Builder for the unlike request
     */
    public static class Builder implements AbstractAPIRequest.Builder<Boolean> {

        private final EndPointType mEndPointType;
        private final String mParentId;
        private Session mSession;

        public Builder(@NonNull EndPointType endPointType, @NonNull String parentId) {
            mEndPointType = endPointType;
            mParentId = parentId;
        }


        /**
         * The session is optional; if it is not set, build() passes null.
         */
        public UnlikeRequest.Builder addSession(Session session){
            mSession = session;
            return this;
        }

        @Override
        public UnlikeRequest build() {
            return new UnlikeRequest(mSession, mEndPointType, mParentId);
        }
    }
}
