/*
 * Accepts a friend request from an app-scheme link whose authority is "friendRequest". It reads a
 * token and a user id from fixed positions counted from the end of the link's slash-separated
 * text. It then posts an "accepted" decision to the API without waiting for the result. The inner
 * callback keeps the activity, user id and launch options until the response arrives, and on
 * success opens that user's details screen. The context must be a FragmentActivity.
 */
package com.tellalio.android.argus.deeplink.handlers;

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
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

public class FriendAcceptingUriHandler implements UriHandler {

    private static final String LOG_TAG = FriendAcceptingUriHandler.class.getSimpleName();

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        // Starts as true, so any app-scheme "friendRequest" link counts as handled even when the
        // context is wrong or the token or id is empty.
        boolean rv = true;

        if (DeepLinkUtils.isAppScheme(uri) && "friendRequest".equalsIgnoreCase(uri.getAuthority())) {
            if (context instanceof FragmentActivity) {
                FragmentActivity fragmentActivity = (FragmentActivity) context;

                // String.valueOf turns a null result into the text "null", so the empty check
                // below only rejects the "" returned for an empty link string.
                String acceptToken = String.valueOf(extractAcceptToken(uri.toString()));
                String userId = String.valueOf(extractUserId(uri.toString()));

                // Nothing is sent unless both values are non-empty, yet the method still returns
                // true.
                if (!TextUtils.isEmpty(acceptToken) && !TextUtils.isEmpty(userId)) {

                    APIRequest<Boolean> request = new FriendRequestDecisionRequest(acceptToken, "accepted");
                    API.getInstance().asyncCallRequest(request, new FriendAcceptingResponse(fragmentActivity, userId, options));
                }
            } else {
                // A wrong context type is only logged, and rv stays true.
                Log.w(LOG_TAG, "FriendAcceptingUriHandler executed with wrong context! Executed with: " + context.getClass().getSimpleName() + " " + context);
            }
        } else {
            rv = false;
        }
        // If the uri is our scheme but the host is different, we ignore this uri!

        return rv;
    }

    @Nullable
    private String extractAcceptToken(String deepLinkString) {
        String acceptToken;
        if (TextUtils.isEmpty(deepLinkString)) {
            acceptToken = "";
        } else {
            String[] parts = deepLinkString.split("/");
            // With fewer than two pieces there is no second-to-last element, so null is returned.
            if (parts.length < 2) {
                acceptToken = null;
            } else {
                acceptToken = parts[parts.length - 2];
            }
        }
        return acceptToken;
    }

    @Nullable
    private String extractUserId(String deepLinkString) {
        String userId;
        if (TextUtils.isEmpty(deepLinkString)) {
            userId = "";
        } else {
            String[] parts = deepLinkString.split("/");
            if (parts.length < 3) {
                userId = null;
            } else {
                userId = parts[parts.length - 3];
            }
        }
        return userId;
    }

    /**
     * Carries the activity, user id and options from handleUri to the asynchronous response,
     * because the API call returns before the decision is posted.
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
            // The response may arrive after the activity has begun finishing, and then no screen
            // is started.
            if (ContextUtils.isNotFinishing(fragmentActivity)) {
                Intent intent = new Intent(fragmentActivity, UserDetailsActivity.class);
                // The profile opened is chosen by the id taken from the link, not by anything in
                // the response.
                intent.putExtra("USER_ID_KEY", userId);

                ActivityCompat.startActivity(fragmentActivity, intent, options);
            }
        }

        @Override
        public void onAPIRequestFailure(APIRequest<Boolean> request, APIException error) {
            Log.w(LOG_TAG, "Error while attempting to post an answer to a friend request to the API", error);
            // The failure is passed to the shared resolver with the activity so it can react on
            // screen. The last argument is null.
            ExceptionHandlerResolver.resolveApiFailure(fragmentActivity, request, error, null);
        }

    }
}
