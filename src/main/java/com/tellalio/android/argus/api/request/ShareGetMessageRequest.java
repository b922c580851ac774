/*
 * Sends a GET for the social share message of one check-in. The check-in id goes into the path,
 * and the JSON reply, once checked for an "error" object, is bound directly to
 * ShareGetMessageResponse. The short link is only stored and handed back through getShortLink, and
 * it takes no part in the request itself.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.ShareGetMessageResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * An API request to get a social media share message.
 */
public class ShareGetMessageRequest extends AbstractAPIRequest<ShareGetMessageResponse> {

    private static final String TAG = ShareGetMessageRequest.class.getSimpleName();

    private static final String SHARE_SOCIAL_MESSAGE = "v2/share/socialmessage/%s";

    private String checkinId;
    private String shortLink;

    //region - Constructors.
    public ShareGetMessageRequest(@NonNull String checkinId, @NonNull String shortLink) {
        // Delegates with a null session.
        this(null, checkinId, shortLink);
    }

    public ShareGetMessageRequest(Session session, @NonNull String checkinId, @NonNull String shortLink) {
        super("GET", session);
        this.checkinId = checkinId;
        this.shortLink = shortLink;
    }
    //endregion

    @Override
    public String getEncodedPath() {
        // The check-in id fills the %s of SHARE_SOCIAL_MESSAGE through formatURLEncoded, so id
        // "42" gives "v2/share/socialmessage/42".
        return formatURLEncoded(SHARE_SOCIAL_MESSAGE, checkinId);
    }

    @Override
    public ShareGetMessageResponse parseResponse(InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // Binds the whole top-level object, not a nested field.
            ShareGetMessageResponse shareGetMessageResponse = objectMapper.treeToValue(node, ShareGetMessageResponse.class);
            return shareGetMessageResponse;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }

    /**
     * Returns the constructor argument unchanged; nothing in this class reads it.
     */
    public String getShortLink() {
        return shortLink;
    }
}
