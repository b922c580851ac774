/*
 * Shows the friends news feed and fills the list header with friend avatars. Each onStart asks for
 * the flat friends list, with this fragment as the callback. When the list arrives, the header is
 * removed if every avatar slot is taken. Otherwise the header shows a "count/slots" label, and
 * each friend's picture is loaded into the slot with the same index.
 */
package com.tellalio.android.argus.newsfeed;

import android.net.Uri;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendsFlatRequest;
import com.tellalio.android.argus.api.request.NewsFeedsRequest;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;

import java.util.List;

public class NewsFeedsFragment extends NewsFeedFragmentAbstract implements API.OnAPIAsyncResponseWeak<List<UserPointer>> {
    public static final String NAME = NewsFeedsFragment.class.getSimpleName();

    @Override
    public void onStart() {
        super.onStart();
        // Runs after the base onStart, which refreshes comments and likes for visible rows, so the
        // friends header is re-checked each time the fragment starts.
        API.getInstance().asyncCallRequest(new FriendsFlatRequest(), this);
    }


    @Override
    public String getPageTitle() {
        return "Friends";
    }

    @Override
    public void setPageTitle(CharSequence title) {
        //do nothing for this fragment
    }

    @Override
    protected NewsFeedsRequest.Builder getBuilder() {
        return NewsFeedsRequest.Builder.newNewsFeedBuilder();
    }

    @Override
    public void onAPIRequestSuccess(APIRequest<List<UserPointer>> request, List<UserPointer> response) {
        // Returns when the fragment is detached or when the view and header targets from
        // onCreateView are gone.
        if (isDetached() || expandableListView == null || header == null || addFriendImageViewTargets == null) {
            return;
        }

        int friendsSize = response.size();
        // With at least as many friends as slots, the header is removed; with fewer it is shown
        // again, because it may have been removed on an earlier start.
        if (friendsSize >= addFriendImageViewTargets.length) {
            //all slots are filled - no need to show
            if (expandableListView.getHeaderViewsCount() != 0) {
                expandableListView.removeHeaderView(header);
            }
        } else {
            if (expandableListView.getHeaderViewsCount() == 0) {
                expandableListView.addHeaderView(header);
            }

            int avatarSize = getResources().getDimensionPixelOffset(R.dimen.newsfeed_fragment_add_friend_avatar_size);
            TextView headerTextView = header.findViewById(R.id.listview_friends_header_textview);
            // For example, 2 friends and 5 slots shows "2/5", loads avatars into slots 0 and 1,
            // and leaves slots 2 to 4 showing the placeholder.
            headerTextView.setText(friendsSize + "/" + addFriendImageViewTargets.length);

            for (int position = 0; position < friendsSize; position++) {
                Uri avatarLink = API.getUserProfilePictureUrl(response.get(position).getPointerId(), avatarSize);
                PicassoHttps.getInstance()
                        .load(avatarLink)
                        .placeholder(R.drawable.dashed_box)
                        .resize(avatarSize, avatarSize)
                        .into(addFriendImageViewTargets[position]);
            }
        }
    }

    @Override
    public void onAPIRequestFailure(APIRequest<List<UserPointer>> request, APIException error) {
        Log.w(NAME, "API error while attempting to load a list of friends from the API", error);
    }
}
