/*
 * Shows one list of users (followers, followed users or friends) and fetches it again from the API
 * each time the fragment starts. The factory methods store the request type, user id and title in
 * the arguments bundle. onCreate reads the type and id back, and onStart sends the request that
 * getCorrectRequest builds. onAPIRequestSuccess fills the ListView, switches the empty-state text
 * and button, and reports the item count to a host activity that implements OnDataDownloaded. A
 * failure goes to ExceptionHandlerResolver together with mRunnable, which sends the same request
 * again.
 */
package com.tellalio.android.argus.community;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.AbstractAPIRequest;
import com.tellalio.android.argus.api.request.FollowersRequest;
import com.tellalio.android.argus.api.request.FollowingRequest;
import com.tellalio.android.argus.api.request.FriendsFlatRequest;
import com.tellalio.android.argus.community.oneline.UserPointerOneLineListAdapter;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that displays a list of followers, followed users or friends.
 *
 * @see UserPointer
 */
public class UserPointerListFragment extends TitledFragment implements
        API.OnAPIAsyncResponseWeak<List<UserPointer>> {
    /**
     * Bundle keys written by create(); onCreate reads the request type and user id back with the
     * first two.
     */
    public static final String REQUEST_TYPE_KEY = "REQUEST_TYPE_KEY";
    public static final String USER_ID_KEY = "USER_ID_KEY";
    public static final String FRAGMENT_TITLE = "FRAGMENT_TITLE";

    private Button findFriends;
    private ListView listView;
    private String requestType;
    private String userId;
    private TextView requestText;
    private OnDataDownloaded listener;
    /**
     * Reads requestType and userId only when it runs, so it uses the values that onCreate set;
     * onAPIRequestFailure hands it to ExceptionHandlerResolver.
     */
    Runnable mRunnable = () -> API.getInstance().asyncCallRequest(
            getCorrectRequest(requestType, userId), this);

    /**
     * @param requestType "followers", "following" or "friends"
     * @param title       page title shown on the tab
     */
    public static UserPointerListFragment createForCurrentUser(
            String requestType, CharSequence title) {
        // Stores a null user id in the bundle, and that null later goes unchanged into the request
        // constructor.
        return create(requestType, null, title);
    }

    /**
     * Placeholder title that is used until setPageTitle runs; create() always replaces it with the
     * given title.
     */
    private CharSequence pageTitle = "Pending request";

    public static UserPointerListFragment create(String requestType,
                                                 String userID, CharSequence title) {
        final Bundle bundle = new Bundle();
        bundle.putString(REQUEST_TYPE_KEY, requestType);
        bundle.putString(USER_ID_KEY, userID);
        bundle.putCharSequence(FRAGMENT_TITLE, title);

        UserPointerListFragment userPointers = new UserPointerListFragment();
        // The title goes into this field for getPageTitle and also into the bundle under
        // FRAGMENT_TITLE.
        userPointers.setPageTitle(title);
        userPointers.setArguments(bundle);
        return userPointers;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // listener is set only when the host implements OnDataDownloaded; otherwise it stays null
        // and success results are not reported.
        if (activity instanceof OnDataDownloaded) {
            listener = (OnDataDownloaded) activity;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the fragment loads the list again rather than
        // reusing the last result.
        API.getInstance().asyncCallRequest(
                getCorrectRequest(requestType, userId), this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps requestType, userId and listener across configuration
        // changes, while onCreateView still runs again and rebinds the view fields.
        setRetainInstance(true);
        // Requires arguments set by create(); userId falls back to null when the key is absent.
        userId = getArguments().getString(UserPointerListFragment.USER_ID_KEY,
                null);
        requestType = getArguments().getString(UserPointerListFragment.REQUEST_TYPE_KEY);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // All three list types share this layout and its empty-state views.
        final View view = inflater.inflate(
                R.layout.fragment_friend_request_list, container, false);
        listView = (ListView) view.findViewById(R.id.fragment_friend_request_listview);
        requestText = (TextView) view.findViewById(R.id.requestText);
        findFriends = (Button) view.findViewById(R.id.findFriends);

        return view;
    }

    /**
     * Builds the API request matching the request type, or null for an unknown type.
     */
    private AbstractAPIRequest<List<UserPointer>> getCorrectRequest(
            String requestType, String userId) {
        // The match ignores case, so "Followers" works too; a null requestType matches none of the
        // branches.
        if ("followers".equalsIgnoreCase(requestType)) {
            return new FollowersRequest(userId);
        } else if ("following".equalsIgnoreCase(requestType)) {
            return new FollowingRequest(userId);
        } else if ("friends".equalsIgnoreCase(requestType)) {
            return new FriendsFlatRequest(userId);
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle() {
        return pageTitle;
    }


    @Override
    public void setPageTitle(CharSequence pageTitle) {
        this.pageTitle = pageTitle;
    }

    @Override
    public void onAPIRequestSuccess(APIRequest<List<UserPointer>> request,
                                    List<UserPointer> response) {
        // Drops results that arrive after the fragment has been detached or while its activity is
        // finishing.
        if (ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            return;
        }
        if (getActivity() != null) {
            if (listView != null) {
                // Each success builds a new adapter over a copy of the response, replacing
                // whatever list was shown before.
                listView.setAdapter(new UserPointerOneLineListAdapter(
                        getActivity(), new ArrayList<>(response)));
                // The empty-state text and button are shown for an empty result and hidden again
                // when a later result is non-empty.
                if (response.size() > 0) {
                    requestText.setVisibility(View.GONE);
                    findFriends.setVisibility(View.GONE);
                }
                // For example, an empty "friends" result shows the text and the button; an empty
                // "following" or "followers" result shows only its own text and hides the button.
                if ("friends".equalsIgnoreCase(requestType) && response.size() == 0) {
                    requestText.setVisibility(View.VISIBLE);
                    requestText.setText(getString(R.string.empty_friends_request_text));
                    findFriends.setVisibility(View.VISIBLE);
                    // The click starts FriendsActivity from the button's own context.
                    findFriends.setOnClickListener(view -> {
                        Context ctx = view.getContext();
                        Intent intent = new Intent(ctx, FriendsActivity.class);
                        ctx.startActivity(intent);
                    });
                }
                if ("following".equalsIgnoreCase(requestType) && response.size() == 0) {
                    requestText.setVisibility(View.VISIBLE);
                    requestText.setText(getString(R.string.empty_following_request_text));
                    findFriends.setVisibility(View.GONE);
                }
                if ("followers".equalsIgnoreCase(requestType) && response.size() == 0) {
                    requestText.setVisibility(View.VISIBLE);
                    requestText.setText(getString(R.string.empty_followers_request_text));
                    findFriends.setVisibility(View.GONE);
                }
                // Reports the request type and the count, for example ("friends", 0) for an empty
                // result.
                if (listener != null) {
                    listener.onDataDownloadedSuccess(requestType, response.size());
                }
            }
        }
    }

    @Override
    public void onAPIRequestFailure(APIRequest<List<UserPointer>> request,
                                    APIException exception) {
        // Logs the failure before the resolver handles it.
        Log.w(
                UserPointerListFragment.class.getSimpleName(),
                "Error while retrieving a list of users from the API", exception);
        // mRunnable gives the resolver a way to send the same request again.
        ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, exception, mRunnable);

    }

    /**
     * Callback contract for the host activity; this fragment calls only onDataDownloadedSuccess.
     */
    public interface OnDataDownloaded {
        void onDataDownloadedSuccess(String requestType, int size);

        void onStartDownload(String requestType);
    }
}
