/*
 * Picks the request path once, at construction: the current user's own friends list when no id is
 * given, or a given user's list otherwise.
 */
package com.tellalio.android.argus.api.request;

/**
 * Requests flat list of friends of the current user or of a specified user.
 */
public class FriendsFlatRequest extends AbstractUserPointerListRequest {
    public static final String NAME = "friends";

    private static final String ENCODED_PATH_FORMAT_FOR_FRIENDS_FLAT = "v2/users/%s/friends";
    private static final String INCLUDE_PENDING = "?includePending=true";
    private String encodedPath;

    public FriendsFlatRequest() {
        this(null);
    }
    public FriendsFlatRequest(String friendID) {
        // A null id selects the fixed path, and the no-argument constructor passes one; otherwise,
        // for example, id 7 gives v2/users/7/friends.
        if(friendID == null) {
            encodedPath = "v2/friends";
        } else {
            encodedPath = formatURLEncoded(ENCODED_PATH_FORMAT_FOR_FRIENDS_FLAT, friendID);
        }
    }

    @Override
    public String getEncodedPath() {
        return encodedPath;
    }

}
