/*
 * Builds a POST to v2/users/me that sends a user profile change set and reads the saved profile
 * back. The change set is either given directly or produced by
 * UserProfile.generateDifferenceUserProfile from an old and a new profile, and it is held in
 * mUserProfileDifference until getRequestBody serialises it. The body is a form field named json
 * that carries the URL-encoded JSON. The reply is read only from its "general" object.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import okhttp3.RequestBody;

public class UpdateUserProfileRequest extends AbstractAPIRequest<UserProfile> {

    private static final String LOG_TAG = "UpdateUserProfileRequest";

    private static final String ENCODED_PATH_FORMAT_FOR_USER = "v2/users/me";

    private UserProfile mUserProfileDifference;

    /**
     * Passes both profiles to UserProfile.generateDifferenceUserProfile and keeps only its result,
     * so the request never holds the full old or new profile.
     */
    public UpdateUserProfileRequest(UserProfile oldUserProfile, UserProfile newUserProfile) {
        this(UserProfile.generateDifferenceUserProfile(oldUserProfile, newUserProfile));
    }

    public UpdateUserProfileRequest(UserProfile userProfileDifference) {
        // The cast picks the (Session, UserProfile) constructor; a bare null would match both
        // two-argument constructors and fail to compile.
        this((Session) null, userProfileDifference);
    }

    public UpdateUserProfileRequest(Session session, UserProfile oldUserProfile, UserProfile newUserProfile) {
        this(session, UserProfile.generateDifferenceUserProfile(oldUserProfile, newUserProfile));
    }

    /**
     * Each of the other constructors ends here, so the method is always POST and the session may
     * be null.
     */
    public UpdateUserProfileRequest(Session session, UserProfile userProfileDifference) {
        super("POST", session);

        mUserProfileDifference = userProfileDifference;
    }

    public UserProfile getUserProfileDifference() {
        return mUserProfileDifference;
    }

    @Override
    public String getEncodedPath() {
        return ENCODED_PATH_FORMAT_FOR_USER;
    }

    @Override
    public RequestBody getRequestBody() {
        // Stays null when there is no difference to send, and also when building the body fails.
        RequestBody result = null;

        if (mUserProfileDifference != null) {
            try {
                String userProfileJsonString = getSharedObjectMapper().writeValueAsString(mUserProfileDifference);

                String userProfileUrlEncodedFormRepresentation;
                // URLEncoder turns the JSON into one form value; for example {"a":1} becomes
                // json=%7B%22a%22%3A1%7D.
                userProfileUrlEncodedFormRepresentation = "json=" + URLEncoder.encode(userProfileJsonString, "UTF-8");
                result = RequestBody.create(URL_ENCODED_X_WWW_FORM_MEDIA_TYPE, userProfileUrlEncodedFormRepresentation);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not create user profile url encoded form representation!", t);
            }
        }

        return result;
    }

    @Override
    public UserProfile parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(rootNode);
            // The profile is taken from the "general" member only; the rest of the root object is
            // ignored.
            JsonNode generalNode = rootNode.get("general");
            if (generalNode != null) {
                UserProfile userProfile = objectMapper.treeToValue(generalNode, UserProfile.class);
                return userProfile;
            } else {
                // JsonParseException is an IOException, so a reply without "general" is caught
                // below and surfaces as an APIException.
                throw new JsonParseException("Could not find \"general\" property!", null);
            }
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }

}
