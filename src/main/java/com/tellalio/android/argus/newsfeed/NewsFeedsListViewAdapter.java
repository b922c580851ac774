/*
 * Adapts a list of news feed items to list rows, each filled by a ViewHolderGroupItem that also
 * gets the current profile and this adapter. The fragment supplies the list, appends pages through
 * addNewData and passes fresh like and comment lists to updateCommentsAndLike, which rewrites an
 * item's counters. The adapter is its own callback for comment requests. A failed request drops
 * the last comment from responseCache, which addLikeToCache and removeLikeFromCache also edit.
 */
package com.tellalio.android.argus.newsfeed;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.NewsFeed;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.view.ArrayAdapter;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NewsFeedsListViewAdapter extends ArrayAdapter<NewsFeed> implements API.OnAPIAsyncResponse<Comment> {
    private static final int LAYOUT_ELEMENT_ID = R.layout.expandable_group_row_newsfeed;
    /**
     * Placeholder id for a like added locally, before the server has assigned a real one.
     */
    private static final String LOCAL_LIKE_ID_BEFORE_SYNC = "new_id";

    private Activity activity;
    /**
     * The same list instance is passed to the superclass, so items added here through addNewData
     * also appear in getCount and getItem.
     */
    private final List<NewsFeed> newsFeeds;
    private UserProfile mUserProfile;

    private Pair<List<Like>, List<Comment>> responseCache;

    /**
     * Adds a like from the current session user, with the placeholder id and the current time; it
     * does nothing while responseCache is null.
     */
    public void addLikeToCache() {
        if (responseCache != null) {
            String userId = SessionController.getDefaultSession().getUserId();
            UserPointer from = new UserPointer(userId, mUserProfile.getName());

            Like like = new Like(LOCAL_LIKE_ID_BEFORE_SYNC, from, (new Date()).getTime());
            responseCache.first.add(like);
        }
    }

    /**
     * Removes only the first like whose sender id matches the session user, comparing ids without
     * regard to case.
     */
    public void removeLikeFromCache() {
        if (responseCache != null) {
            String userId = SessionController.getDefaultSession().getUserId();

            Iterator<Like> iter = responseCache.first.iterator();
            while(iter.hasNext()) {
                Like like = iter.next();
                if (like.getFrom().getId().equalsIgnoreCase(userId)) {
                    iter.remove();
                    break;
                }
            }

        }
    }

    public NewsFeedsListViewAdapter(Activity context, List<NewsFeed> newsFeeds, UserProfile user) {
        super(context, LAYOUT_ELEMENT_ID, newsFeeds);
        mUserProfile=user;
        activity = context;
        this.newsFeeds = newsFeeds;
    }

    @Override
    public View getView(int groupPosition, View convertView, ViewGroup parent) {
        NewsFeed newsFeed = getItem(groupPosition);
        View view = getGroupCovertView(convertView, parent);
        ViewHolderGroupItem holder = (ViewHolderGroupItem) view.getTag();

        // The holder receives this adapter as well, so the adapter also serves as its comment
        // request callback.
        holder.fillData(newsFeed, groupPosition, mUserProfile, activity, this);
        return view;
    }

    /*
     * Inflates the row view and attaches its view holder, reusing convertView when available
     */
    private View getGroupCovertView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(LAYOUT_ELEMENT_ID, parent, false);
            convertView.setTag(new ViewHolderGroupItem(convertView));
        }

        return convertView;
    }

    /**
     * The list is changed in place and the view is told to redraw; the fragment keeps its own copy
     * in step.
     */
    public void addNewData (List<NewsFeed> updateNewsFeeds) {
        newsFeeds.addAll(updateNewsFeeds);
        notifyDataSetChanged();
    }

    @Nullable
    public NewsFeed getLastNewsFeed() {
        // Returns null for an empty list, which onScroll treats as the end of the feed.
        return getCount() == 0 ? null : getItem(getCount() - 1);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onAPIRequestSuccess(APIRequest<Comment> request, Comment response) {
        notifyDataSetChanged();
    }

    @Override
    public void onAPIRequestFailure(APIRequest<Comment> request, APIException error) {
        // A failed comment request removes the most recently cached comment, which is the last one
        // in the list.
        if (responseCache != null && !responseCache.second.isEmpty()) {
            responseCache.second.remove(responseCache.second.size() -1);
        }
        notifyDataSetChanged();
    }


    /**
     * Finds the first item whose id equals parentId and stops after it. For example, a response
     * with 3 likes and 2 comments sets the likes count to 3 and the comments count to 2.
     */
    public void updateCommentsAndLike(String parentId, Pair<List<Like>, List<Comment>> response) {
        if (TextUtils.isEmpty(parentId)) {
            return;
        }

        for (int i = 0; i < getCount(); ++i) {
            NewsFeed newsFeed = getItem(i);
            if (newsFeed.getId().equals(parentId)) {
                newsFeed.getCommentsHeader().setCount(response.second.size());
                newsFeed.getLikesHeader().setCount(response.first.size());
                String userId = mUserProfile.getId();
                // The liked flag changes only when the profile has an id: it becomes true as soon
                // as one like comes from that user, and false when none does.
                if (!TextUtils.isEmpty(userId)) {
                    for (Like like : response.first) {
                        if (like.getFrom().getId().equals(userId)) {
                            newsFeed.getLikesHeader().setUserLiked(true);
                            return;
                        }
                    }
                    newsFeed.getLikesHeader().setUserLiked(false);
                }

                return;
            }
        }
    }
}
