/*
 * Accepts a friend request from an app-scheme deep link whose authority is friendRequest. The user
 * id and accept token are cut from the end of the link string, and a FriendRequestDecisionRequest
 * marked accepted is sent asynchronously. On success the FriendAcceptingResponse callback opens
 * UserDetailsActivity for that user with the caller's options. The context must be a
 * FragmentActivity, since the callback keeps it to start the next screen or to report failures.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendRequestDecisionRequest;
import com.tellalio.android.argus.check_ins.details.UserDetailsActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

public class FriendAcceptingUriHandler implements UriHandler {
    private static final String LOG_TAG = FriendAcceptingUriHandler.class.getSimpleName();

    /**
     * Invoked for friend accepting links.
     */
    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        // Starts true, so a matching link reached from the wrong context is still reported as
        // handled even though nothing is sent; only a non-matching link returns false.
        boolean rv = true;
        if (!DeepLinkUtils.isAppScheme(uri) || !"friendRequest".equalsIgnoreCase(uri.getAuthority())) {
            rv = false;
        } else if(!(context instanceof FragmentActivity)) {
            Log.w(LOG_TAG, "FriendAcceptingUriHandler executed with wrong context! Executed with: " + context.getClass().getSimpleName() + " " + context);
        } else {
            FragmentActivity fragmentActivity = (FragmentActivity) context;
            // Both values come from the whole URI string, not from parsed path segments; for
            // …/friendRequest/42/abc/accept the token is abc and the user id is 42.
            String acceptToken = String.valueOf(extractAcceptToken(uri.toString()));
            String userId = String.valueOf(extractUserId(uri.toString()));
            if (!TextUtils.isEmpty(acceptToken) && !TextUtils.isEmpty(userId)) {
                APIRequest<Boolean> request = new FriendRequestDecisionRequest(acceptToken, "accepted");
                API.getInstance().asyncCallRequest(request, new FriendAcceptingResponse(fragmentActivity, userId, options));
            }
        }
        return rv;

    }

    /**
     * Carries the activity, user id and options across the asynchronous call so the result can be
     * acted on later.
     */
    private class FriendAcceptingResponse implements API.OnAPIAsyncResponse<Boolean> {
        private FragmentActivity fragmentActivity;
        private String userId;
        private Bundle options;

        public FriendAcceptingResponse(FragmentActivity fragmentActivity, String userId, Bundle options) {
            this.fragmentActivity = fragmentActivity;
            this.userId = userId;
            this.options = options;
        }

        @Override
        public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
            // The reply arrives after the link was handled, so the user screen is started only if
            // the activity is not finishing.
            if (ContextUtils.isNotFinishing(fragmentActivity)) {
                Intent intent = new Intent(fragmentActivity, UserDetailsActivity.class);
                intent.putExtra("USER_ID_KEY", userId);
                ActivityCompat.startActivity(fragmentActivity, intent, options);
            }
        }

        @Override
        public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception) {
            Log.w(LOG_TAG, "Error while attempting to post an answer to a friend request to the API", exception);
            ExceptionHandlerResolver.resolveApiFailure(
                    fragmentActivity,
                    request,
                    exception,
                    null
            );
        }
    }

    // The accept token is the second-to-last path part of the link
    @Nullable
    private String extractAcceptToken(String url) {
        String rv;
        if (TextUtils.isEmpty(url)) {
            rv = "";
        } else {
            // String.split drops trailing empty strings, so a link ending in a slash shifts the
            // positions: …/42/abc/ yields 42 as the token.
            String[] parts = url.split("/");
            if (parts.length < 2) {
                rv = null;
            } else {
                rv = parts[parts.length - 2];
            }
        }
        return rv;
    }

    // The user id is the third-to-last path part of the link
    @Nullable
    private String extractUserId(String url) {
        String rv;
        if (TextUtils.isEmpty(url)) {
            rv = "";
        } else {
            String[] parts = url.split("/");
            // Any non-empty string splits into at least one part, so null comes back only for
            // links with fewer than three parts; an empty string returns empty.
            if (parts.length < 3) {
                rv = null;
            } else {
                rv = parts[parts.length - 3];
            }
        }
        return rv;
    }
}
