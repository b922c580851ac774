package com.tellalio.android.argus.api.request;

/**
 * Request for retrieving the followers of the current authenticated user, or of the user
 * with the given id. The server responds with the list of users.
 *
 * @see com.tellalio.android.argus.api.model.User
 * @see com.tellalio.android.argus.api.model.User.Follower
 * @see FollowingRequest
 * @see FriendSearchRequest
 */
public class FollowersRequest extends AbstractUserPointerListRequest {

    private static final String ENCODED_PATH_FORMAT_FOR_FOLLOWERS = "v2/users/%s/followers";

    public static final String NAME = "followers";

    private String encodedPath;

    public FollowersRequest() {
        this(null);
    }

    public FollowersRequest(final String id) {
        // Null means the authenticated user, whose path uses no id.
        if (id == null) {
            encodedPath = "v2/followers";
        } else {
            // The id is URL-encoded, e.g. "42" gives "v2/users/42/followers".
            encodedPath = formatURLEncoded(ENCODED_PATH_FORMAT_FOR_FOLLOWERS, id);
        }
    }

    @Override
    public String getEncodedPath() {
        return encodedPath;
    }
}
