/*
 * Shows a pull-to-refresh, paged news feed with a friends header row and an offline banner;
 * subclasses choose the feed through getBuilder. downloadData loads the first page, and each
 * success stores the list and asks UserProfileRetriever for the profile. onRetrieved then builds
 * the adapter from the list and that profile. onScroll fetches older pages near the end of the
 * list and appends them to both the stored list and the adapter. Failures go to errorHandling,
 * which slides in the banner and hides the list when nothing is shown. The instance is retained,
 * so this state survives view re-creation.
 */
package com.tellalio.android.argus.newsfeed;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.NewsFeed;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CommentsAndLikesRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.NewsFeedsRequest;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.community.FriendsActivity;
import com.tellalio.android.argus.main_menu.TitledFragment;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.ImageViewTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Depending on implementation, work with different kind of newsfeeds.
 */

public abstract class NewsFeedFragmentAbstract extends TitledFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, UserProfileRetriever.UserRetrieveListener {
    /**
     * Id prefix that marks a default feed item; onScroll treats a last item with this prefix as
     * the end of the feed.
     */
    public static final String DEFAULT_NEWSFEED_PREFIX = "defaultnewsfeeditem";
    private static final String LOG_TAG = NewsFeedFragmentAbstract.class.getSimpleName();
    /**
     * Property name that ObjectAnimator animates on purpleView to slide it vertically.
     */
    private static final String TRANSLATE_Y = "translationY";

    protected ViewGroup header;
    /**
     * One target per ImageView child of the header container, filled by initHeader in the same
     * order as the children.
     */
    protected ImageViewTarget[] addFriendImageViewTargets;

    private SwipeRefreshLayout swipeLayout;
    protected ListView expandableListView;

    private NewsFeedsListViewAdapter adapter;
    private View purpleView;

    private View internetProblemView;
    private View retryButton;

    /**
     * Flag indicates activity had already downloaded news feed before onScroll call. Used for not run onScroll
     * API call after each rotation of screen and etc.
     */
    private boolean wasDownloadedForCurrentGroup = false;
    /**
     * Most recent feed list; it stays null until the first successful download, and onRetrieved
     * will not build an adapter while it is null.
     */
    private List<NewsFeed> newsFeedList;

    /**
     * Sent as the request tag by both downloadData and onScroll; set it before onCreate, because
     * onCreate already starts the first download.
     */
    private String tag = null;
    private UserProfileRetriever mUserProfileRetriever;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps newsFeedList, adapter, tag and the retriever across
        // rotation; only the views are re-created.
        setRetainInstance(true);

        // The retriever calls back into onRetrieved, which is where the adapter is built.
        mUserProfileRetriever = new UserProfileRetriever();
        mUserProfileRetriever.setRetrieveListener(this);

        //invalidate cache and refill it
        downloadData();
    }

    /**
     * Runs after the first download has started in onCreate, so the download callbacks must cope
     * with views that are not yet set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View globalView = inflater.inflate(R.layout.fragment_newsfeed, container, false);

        swipeLayout = globalView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        purpleView = globalView.findViewById(R.id.fragment_newsfeed_purple_view);
        internetProblemView = globalView.findViewById(R.id.fragment_newsfeed_internet_problem);
        retryButton = globalView.findViewById(R.id.fragment_newsfeed_retry_button);
        expandableListView = globalView.findViewById(R.id.fragment_newsfeed_expandable_list_view);
        header = (ViewGroup) inflater.inflate(R.layout.listview_friends_header, expandableListView, false);

        expandableListView.addHeaderView(header, null, false);
        expandableListView.setOnScrollListener(this);
        // Both this call and a download success ask for the profile, so whichever of the two
        // finishes last gets the adapter built in onRetrieved.
        mUserProfileRetriever.retrieveCurrentProfile();
        retryButton.setOnClickListener(view->{downloadData();});
        initHeader();

        return globalView;
    }

    /**
     * Builds a fresh adapter from a copy of the current feed list. Paged items added earlier
     * through addNewData are also appended to that list, so they are kept here.
     */
    @Override
    public void onRetrieved(UserProfile userProfile)
    {
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this))
        {
            if(newsFeedList != null && expandableListView != null)
            {
                adapter = new NewsFeedsListViewAdapter(getActivity(), new ArrayList<>(newsFeedList), userProfile);
                expandableListView.setAdapter(adapter);
            }
            //Else return, call to API didn't come back yet.
        }
    }


    /**
     * The header layout is expected to contain only ImageView children, because each child is
     * cast; tapping the container opens FriendsActivity.
     */
    private void initHeader() {
        LinearLayout linearLayout = header.findViewById(R.id.listview_friends_header_container);
        addFriendImageViewTargets = new ImageViewTarget[linearLayout.getChildCount()];
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            ImageView child = (ImageView) linearLayout.getChildAt(i);
            addFriendImageViewTargets[i] = new ImageViewTarget(child, true, false);
        }
        header.findViewById(R.id.listview_friends_header_container).setOnClickListener(view -> {
            Intent intent = new Intent(view.getContext(), FriendsActivity.class);
            view.getContext().startActivity(intent);
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that the async callbacks, which check this field, skip updating a view that
        // has been destroyed.
        expandableListView = null;
    }

    /**
     * Reloads the first page from scratch; it is used by onCreate, the retry button and
     * pull-to-refresh.
     */
    public void downloadData() {
        // Reset so that paging in onScroll can run again after a fresh load.
        wasDownloadedForCurrentGroup = false;

        // swipeLayout and purpleView are null when this is called from onCreate, before
        // onCreateView has run.
        if (swipeLayout != null && !swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(true);
        }

        if (purpleView != null) {
            // Slides the offline banner from 0 up by its own height, for example from 0 to -120 px
            // for a 120 px view, moving it out of sight.
            ObjectAnimator translateLayoutToTop = ObjectAnimator.ofFloat(purpleView, TRANSLATE_Y, 0, -purpleView.getHeight());
            translateLayoutToTop.setDuration(1000);
            translateLayoutToTop.setInterpolator(new DecelerateInterpolator(2f));
            translateLayoutToTop.start();
        }

        NewsFeedsRequest request = getBuilder()
                .setTag(tag)
                .build();
        API.getInstance().asyncCallRequest(request, new API.OnAPIAsyncResponse<List<NewsFeed>>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<List<NewsFeed>> request, List<NewsFeed> response) {
                // Ignores the result once the fragment is detached or its activity is finishing,
                // since it would touch dead views.
                if (!(getActivity() instanceof AppCompatActivity) || ContextUtils.isDetachedOrAttachedToFinishing(NewsFeedFragmentAbstract.this)) {
                    return;
                }

                if (swipeLayout == null || expandableListView == null) {
                    return;
                }

                swipeLayout.setRefreshing(false);
                expandableListView.setVisibility(View.VISIBLE);
                internetProblemView.setVisibility(View.GONE);
                purpleView.setVisibility(View.GONE);
                // The adapter is not updated here; it is rebuilt in onRetrieved once the profile
                // arrives.
                newsFeedList=response;
                //Now that newsFeedList is set, retrieve the current UserProfile.
                mUserProfileRetriever.retrieveCurrentProfile();
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<NewsFeed>> request, APIException error) {
                errorHandling(error);
            }
        });
    }

    /**
     * Shared by first-page and paging failures; it logs every error but changes the UI only while
     * attached to a live activity.
     */
    private void errorHandling(APIException error) {
        Log.w(LOG_TAG, "Error related to news feed", error);

        if (ContextUtils.isAttachedToNotFinishing(this)) {
            if (swipeLayout == null || expandableListView == null) {
                return;
            }

            swipeLayout.setRefreshing(false);

            purpleView.setVisibility(View.VISIBLE);
            // The reverse of the animation in downloadData: it slides the banner down from -height
            // back to 0 so it becomes visible.
            ObjectAnimator translateLayoutToTop = ObjectAnimator.ofFloat(purpleView, TRANSLATE_Y,
                    -purpleView.getHeight(),
                    0);
            translateLayoutToTop.setDuration(1000);
            translateLayoutToTop.setInterpolator(new DecelerateInterpolator(2f));
            translateLayoutToTop.start();

            //no adapter or no content means offline
            if (adapter == null || adapter.getCount() == 0) {
                expandableListView.setVisibility(View.GONE);
                internetProblemView.setVisibility(View.VISIBLE);
            } else {
                //There is information to display
                expandableListView.setVisibility(View.VISIBLE);
                internetProblemView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRefresh() {
        downloadData();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The loop goes from the first visible position up to, but not including, the last visible
        // one, and refreshes the comment and like counts of each item it reaches.
        if (expandableListView != null) {
            //Update information for only visible rows
            for (int i = expandableListView.getFirstVisiblePosition(); i < expandableListView.getLastVisiblePosition(); ++i) {
                String parentId = adapter.getItem(i).getId();
                if (!TextUtils.isEmpty(parentId)) {
                    API.getInstance().asyncCallRequest(new CommentsAndLikesRequest(EndPointType.NEWS_FEED, parentId),
                            new API.OnAPIAsyncResponse<Pair<List<Like>, List<Comment>>>() {
                                @Override
                                public void onAPIRequestSuccess(APIRequest<Pair<List<Like>, List<Comment>>> request, Pair<List<Like>, List<Comment>> response) {
                                    // The row is matched by the parent id the request carries, so
                                    // responses may arrive in any order.
                                    if (ContextUtils.isAttachedToNotFinishing(NewsFeedFragmentAbstract.this)) {
                                        CommentsAndLikesRequest castRequest = (CommentsAndLikesRequest) request;

                                        adapter.updateCommentsAndLike(castRequest.getParentId(), response);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                @Override
                                public void onAPIRequestFailure(APIRequest<Pair<List<Like>, List<Comment>>> request, APIException error) {
                                    Log.w(LOG_TAG, "API error while requesting comments and likes", error);
                                }
                            });
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }


    /**
     * Loads the next page once the visible window comes within three items of the end;
     * totalItemCount includes the header row.
     */
    @Override
    public void onScroll(AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        int resultNumber = firstVisibleItem + visibleItemCount;
        // Example: with 20 items, firstVisibleItem 15 and 3 visible rows, 18 > 17 and loading
        // starts, while firstVisibleItem 14 gives 17 <= 17 and returns. Nothing is loaded during a
        // refresh or after the flag has marked the end.
        if (totalItemCount == 0 || swipeLayout.isRefreshing() || wasDownloadedForCurrentGroup || resultNumber <= totalItemCount - 3) {
            return;
        }

        swipeLayout.setRefreshing(true);

        //Take last item in a list
        NewsFeed newsFeed = adapter.getLastNewsFeed();

        String currentNewsFeedId;
        if (newsFeed == null || TextUtils.isEmpty(newsFeed.getId())) {
            currentNewsFeedId = null;
        } else {
            currentNewsFeedId = newsFeed.getId();
        }

        //End of list, no need to continue.
        if (currentNewsFeedId == null || currentNewsFeedId.startsWith(DEFAULT_NEWSFEED_PREFIX)) {
            // A missing id or a default item means there is nothing older to fetch, so the flag
            // stops further page requests until downloadData resets it.
            wasDownloadedForCurrentGroup = true;
            swipeLayout.setRefreshing(false);
            return;
        }

        // The next page is requested as items modified before the current last item.
        Long modifiedDate = newsFeed.getModified();

        NewsFeedsRequest request = getBuilder()
                .setTag(tag)
                .setModifiedBefore(modifiedDate)
                .build();
        API.getInstance().asyncCallRequest(request, new API.OnAPIAsyncResponse<List<NewsFeed>>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<List<NewsFeed>> request, List<NewsFeed> response) {
                // Set first so that paging stops by default; it is cleared again below only when a
                // useful page arrived.
                wasDownloadedForCurrentGroup = true;
                if (ContextUtils.isAttachedToNotFinishing(NewsFeedFragmentAbstract.this)) {
                    swipeLayout.setVisibility(View.VISIBLE);
                    internetProblemView.setVisibility(View.GONE);
                    swipeLayout.setRefreshing(false);
                    if (expandableListView == null) {
                        return;
                    }

                    // Only responses with two or more items reopen paging, so a page of 0 or 1
                    // items ends it.
                    if (!response.isEmpty() && response.size() != 1) {
                        wasDownloadedForCurrentGroup = false;
                        // Copies and extends the stored list so that a later onRetrieved rebuild
                        // keeps the paged items; the adapter appends the same items to its own
                        // list.
                        newsFeedList = new ArrayList<>(newsFeedList);
                        newsFeedList.addAll(response);
                        adapter.addNewData(response);
                    }
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<NewsFeed>> request, APIException error) {
                // Stops repeated page requests on every scroll event after a failure; a
                // pull-to-refresh or retry resets the flag.
                wasDownloadedForCurrentGroup = true;
                errorHandling(error);
            }
        });
    }

    /**
     * Supplies the request builder for the concrete feed; downloadData and onScroll add the tag
     * and paging date to it.
     */
    protected abstract NewsFeedsRequest.Builder getBuilder();
}
