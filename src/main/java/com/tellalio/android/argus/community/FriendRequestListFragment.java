/*
 * Fetches the pending friend requests from the API each time the fragment starts and shows them in
 * a list. If the host implements UserPointerListFragment.OnDataDownloaded, it hears when the
 * download starts and how many requests arrived. A failed fetch goes to ExceptionHandlerResolver
 * with a retry that sends the same request again. Results that arrive after the view is gone, or
 * after the fragment has detached, are dropped.
 */
package com.tellalio.android.argus.community;

import android.app.Activity;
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
import com.tellalio.android.argus.api.model.FriendRequestResponse;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendRequestGet;
import com.tellalio.android.argus.community.friendrequestresponse.FriendRequestResponseAdapter;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The "Requests" tab of FriendsAndFollowersActivity: the pending friend requests, each with accept
 * and ignore buttons.
 */
public class FriendRequestListFragment extends TitledFragment implements API.OnAPIAsyncResponse<List<FriendRequestResponse>> {
    private static final String LOG_TAG = FriendRequestListFragment.class.getSimpleName();
    /**
     * The list type reported to the host; FriendsAndFollowersActivity maps it to the second tab.
     */
    private static final String LIST_TYPE = "Requests";

    private CharSequence pageTitle = "Pending Requests";
    private ListView listView;
    private TextView requestText;
    private UserPointerListFragment.OnDataDownloaded listener;

    /**
     * A new FriendRequestGet each time, with this fragment again as the callback, so a retry ends
     * in the same success or failure handling.
     */
    private final Runnable retry = () -> API.getInstance().asyncCallRequest(new FriendRequestGet(), this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is set only when the host implements the callback. Otherwise it stays null,
        // and the start and count reports are skipped.
        if (activity instanceof UserPointerListFragment.OnDataDownloaded) {
            listener = (UserPointerListFragment.OnDataDownloaded) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_friend_request_list, container, false);
        listView = (ListView) view.findViewById(R.id.fragment_friend_request_listview);
        requestText = (TextView) view.findViewById(R.id.requestText);
        final Button findFriends = (Button) view.findViewById(R.id.findFriends);
        // The shared layout has a find-friends button that this tab never shows.
        findFriends.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null) {
            // The host learns of the download before the request goes out.
            listener.onStartDownload(LIST_TYPE);
        }
        // Runs on every onStart, so coming back to the tab fetches the list again.
        API.getInstance().asyncCallRequest(new FriendRequestGet(), this);
    }

    @Override
    public void onDestroyView() {
        listView = null;
        requestText = null;
        super.onDestroyView();
    }

    @Override
    public void onAPIRequestSuccess(APIRequest<List<FriendRequestResponse>> request, List<FriendRequestResponse> response) {
        // The answer can arrive after the view has been destroyed or the activity is finishing.
        // Touching listView or requestText then would use views that are gone.
        if (ContextUtils.isDetachedOrAttachedToFinishing(this) || listView == null) {
            return;
        }
        // Copies the responses into a list of the wider type the adapter takes. The adapter gets
        // this copy, not the API's list.
        final List<AbstractUserPointer> requests = new ArrayList<AbstractUserPointer>(response);
        listView.setAdapter(new FriendRequestResponseAdapter(getActivity(), requests, new TintDrawableHelper(getActivity())));
        // The empty-state text shows only when there are no requests. For three requests it is
        // hidden, and the host is told 3.
        requestText.setVisibility(requests.isEmpty() ? View.VISIBLE : View.GONE);
        requestText.setText(R.string.empty_friend_requests_text);
        if (listener != null) {
            listener.onDataDownloadedSuccess(LIST_TYPE, requests.size());
        }
    }

    @Override
    public void onAPIRequestFailure(APIRequest<List<FriendRequestResponse>> request, APIException exception) {
        // The failure is logged, and getActivity() is passed on as it is at that moment, so the
        // resolver can offer the retry.
        Log.w(LOG_TAG, "Error while retrieving friend requests from the API", exception);
        ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, exception, retry);
    }

    @Override
    public CharSequence getPageTitle() {
        // Starts as "Pending Requests" until the host sets another title.
        return pageTitle;
    }

    @Override
    public void setPageTitle(CharSequence pageTitle) {
        this.pageTitle = pageTitle;
    }
}
