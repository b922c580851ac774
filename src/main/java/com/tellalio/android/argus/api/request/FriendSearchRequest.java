package com.tellalio.android.argus.api.request;

import java.util.HashMap;
import java.util.Map;

/**
 * Perform a search for friends.
 *
 * @see FriendRequestGet
 * @see FriendRequestPost
 * @see FollowingRequest
 * @see FollowersRequest
 */
public class FriendSearchRequest extends AbstractUserPointerListRequest {

    private String id;

    public FriendSearchRequest(final String id) {
        this.id = id;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        HashMap<String, String> hashMap = new HashMap<>();
        // A null search term leaves "s" out, so the search runs with no query parameter.
        insertIfNotNull(hashMap, "s", id);
        return hashMap;
    }

    @Override
    public String getEncodedPath() {
        // The same path is used for every search; only the "s" parameter changes the results.
        return "v2/users";
    }
}
