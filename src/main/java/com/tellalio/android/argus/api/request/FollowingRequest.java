package com.tellalio.android.argus.api.request;

/**
 * Request for retrieving the followings of the current authenticated user, or of the user
 * with the given id. The server responds with the list of users.
 *
 * @see com.tellalio.android.argus.api.model.User
 * @see com.tellalio.android.argus.api.model.User.Following
 * @see FollowersRequest
 * @see FriendSearchRequest
 */
public class FollowingRequest extends AbstractUserPointerListRequest {

    private static final String ENCODED_PATH_FORMAT_FOR_FOLLOWING = "v2/users/%s/following";

    public static final String NAME = "following";

    private String encodedPath;

    public FollowingRequest(final String id) {
        // Null selects the authenticated user's own list; there is no no-argument constructor
        // here.
        if (id == null) {
            encodedPath = "v2/following";
        } else {
            // The id is URL-encoded into the path, e.g. "42" gives "v2/users/42/following".
            encodedPath = formatURLEncoded(ENCODED_PATH_FORMAT_FOR_FOLLOWING, id);
        }
    }

    @Override
    public String getEncodedPath() {
        return encodedPath;
    }
}
