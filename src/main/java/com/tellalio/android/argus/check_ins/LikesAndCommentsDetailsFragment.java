/*
 * Shows the likes and comments of one check-in or news feed item and lets the current user like
 * it, comment on it and tag people or hashtags in a comment. onCreate reads the item id, type and
 * endpoint from saved state or arguments; onCreateView builds the views and asks for the current
 * profile, whose arrival adds the comment box. onStart calls refresh, which loads friends,
 * followers, the item owner and the likes-and-comments pair; each successful load replaces
 * responseCache and rebuilds the list, header and counters. Likes and new comments are shown at
 * once and rolled back if the server call fails. Push notifications for the same item trigger
 * another refresh while the fragment is started.
 */
package com.tellalio.android.argus.check_ins;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.Notification;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.Tag;
import com.tellalio.android.argus.api.model.User;
import com.tellalio.android.argus.api.model.UserPointer;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CommentsAndLikesRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.FollowersRequest;
import com.tellalio.android.argus.api.request.FriendsFlatRequest;
import com.tellalio.android.argus.api.request.LikeRequest;
import com.tellalio.android.argus.api.request.NewCommentRequest;
import com.tellalio.android.argus.api.request.SearchHashTagsRequest;
import com.tellalio.android.argus.api.request.UnlikeRequest;
import com.tellalio.android.argus.api.request.UserRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.gcm.MyGcmListenerService;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.newsfeed.CommentViewHolder;
import com.tellalio.android.argus.newsfeed.EditTextViewHolder;
import com.tellalio.android.argus.newsfeed.LikeViewHolder;
import com.tellalio.android.argus.newsfeed.SmallAvatarListAdapter;
import com.tellalio.android.argus.settings.SocialSettingsActivity;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.KeyboardUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;
import com.tellalio.android.argus.utils.SoftKeyboardStateListener;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.view.ArrayAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontViewWithText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment which shows likes and comments of an item.
 */
public class LikesAndCommentsDetailsFragment extends Fragment implements SoftKeyboardStateListener.SoftKeyboardStateInterface, API.OnAPIAsyncResponseWeak<User>, UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG = LikesAndCommentsDetailsFragment.class.getSimpleName();

    /**
     * Argument and saved-state keys; newInstance writes them, onCreate and onSaveInstanceState
     * read and write the same keys.
     */
    public static final String PARAMETER_ITEM_ID_KEY = "ITEM_ID";
    public static final String PARAMETER_ITEM_TYPE_KEY = "ITEM_TYPE";
    public static final String PARAMETER_ITEM_SUBTYPE_KEY = "ITEM_SUBTYPE";
    public static final String PARAMETER_FROM_USER_ID_KEY = "FROM_USER_ID";
    public static final String PARAMETER_ITEM_ENDPOINT = "ITEM_ENDPOINT";
    private static final String PARAMETER_FROM_USER_POINTER_KEY = "FROM_USER_POINTER";
    /**
     * Put in front of a user's id to build the tag link when a person is picked from the hint
     * list; hashtag tags keep their own value.
     */
    private static final String USER_URL_PREFIX = "/user/";

    /**
     * Resolved in onCreate from item type and subtype, and drives the toolbar, status bar and
     * heart colors in onViewCreated.
     */
    private ActivityDefinition activityDefinition;
    private String itemId;
    private String itemType;
    private String itemSubtype;
    /**
     * Stays null until the UserRequest for fromUserId succeeds; while it is null, every refresh
     * asks for the user again. It is also offered as a candidate in the people hints.
     */
    private UserPointer fromUser;
    private String fromUserId;
    private Toolbar toolbar;
    private EndPointType endPointType;
    /**
     * Null until onRetrieved runs; while null the heart is never made visible after a load, and
     * new local comments are shown as "Undef user".
     */
    private UserProfile mUserProfie;
    private ListView comments;
    private CenteredCustomFontViewWithText likes;
    private View root;
    /**
     * The likes header last added to the comments list, kept so the next load can remove it before
     * adding a fresh one.
     */
    private View headerView;
    private TextView toolbarTextview;
    private LikesAndCommentsDetailsAdapter likesAndCommentsDetailsAdapter;
    private SoftKeyboardStateListener softKeyboardStateListener;
    private AlphaAnimation alphaAnimation;
    /**
     * Tags picked from the hint list since the last post; postOnClick copies and empties it so
     * each tag goes with exactly one comment.
     */
    private List<Tag> tagList;
    /**
     * first holds likes and second holds comments. The comments list is the one the current
     * adapter shows, so a local comment added to it appears after notifyDataSetChanged. Each
     * successful load replaces both lists and the adapter together.
     */
    private Pair<ArrayList<Like>, ArrayList<Comment>> responseCache;
    private ListView hintListView;
    private View hintShadow;
    /**
     * Friends and followers keyed by user id, so someone in both lists is stored once. Entries are
     * only added, never removed, and attachUserData uses a copy of this map as the base for people
     * hints.
     */
    private final HashMap<String, UserPointer> community = new HashMap<>();

    /**
     * Shared by the friends request and the followers request; the map is locked while each
     * response is merged in.
     */
    API.OnAPIAsyncResponse<List<UserPointer>> communityResponse = new API.OnAPIAsyncResponse<List<UserPointer>>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<List<UserPointer>> request, List<UserPointer> response) {
            synchronized (community) {
                for (UserPointer userPointer : response) {
                    community.put(userPointer.getId(), userPointer);
                }
            }
        }

        @Override
        public void onAPIRequestFailure(APIRequest<List<UserPointer>> request, APIException exception) {
            Log.w(LOG_TAG, "Error occurred while attempting to fetch a list of community users " +
                    "from the API", exception);
        }
    };

    /**
     * Empty text posts nothing. The comment is added to the list before the request is sent, so it
     * shows at once; a failed request removes it again in apiSyncResponseComment.
     */
    private View.OnClickListener postOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String comment = editTextViewHolder.getEditText().getText().toString();
            if (!TextUtils.isEmpty(comment)) {
                // Copied before clearing because tagList is reused for the next comment; passing
                // it directly would leave this comment and its request with an empty tag list.
                List<Tag> tags = new ArrayList<>(tagList);
                tagList.clear();
                addCommentToUI(comment, tags);
                sendCommentToServer(comment, itemId, tags);
            }
        }
    };


    private EditTextViewHolder editTextViewHolder = new EditTextViewHolder();

    /**
     * Click listener for a likes.
     */
    private View.OnClickListener likesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A profile that still needs social setup opens that screen instead of toggling the
            // like.
            if (SocialSettingsActivity.shouldShowSocialSetupActivity(mUserProfie)) {
                SocialSettingsActivity.start(v.getContext());
            } else {

                final CenteredCustomFontViewWithText checkBox = likes;

                // The count comes from the text on screen before the toggle, so a like changes "4"
                // to "5" and an unlike changes "5" to "4" before the server answers.
                int amount = getLikesAmount(checkBox);

                checkBox.toggle();
                if (checkBox.isChecked()) {
                    // The view is now checked, so the checked-state text gets the new count.
                    checkBox.setTextChecked(String.valueOf(++amount));
                    API.getInstance().asyncCallRequest(new LikeRequest(endPointType, itemId), new API.OnAPIAsyncResponse<Like>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<Like> request, Like response) {
                            //nothing to do
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<Like> request, APIException exception) {
                            // On failure the count is read again from the view and the change is
                            // undone: the view is unchecked and the unchecked text drops back by
                            // one, e.g. "5" becomes "4".
                            int amount = getLikesAmount(checkBox);
                            //revert change if failed
                            checkBox.toggle();
                            checkBox.setText(String.valueOf(--amount));
                        }
                    });
                } else {
                    // Unchecked now, so the unchecked-state text gets the lowered count before the
                    // unlike request.
                    checkBox.setText(String.valueOf(--amount));
                    API.getInstance().asyncCallRequest(new UnlikeRequest(endPointType, itemId), new API.OnAPIAsyncResponse<Boolean>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
                            //nothing to do
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception) {
                            //revert change if failed
                            int amount = getLikesAmount(checkBox);
                            // Undoes a failed unlike: the view is checked again and the checked
                            // text goes up by one.
                            checkBox.toggle();
                            checkBox.setTextChecked(String.valueOf(++amount));
                        }
                    });
                }
            }
        }
    };

    /**
     * Refreshes only when a notification URL points at this item. For "/newsfeed/X" the third path
     * part X must equal itemId on a news feed screen, or its extracted check-in id must equal
     * itemId on a check-in screen. For "/checkins/Y" the rule is mirrored. Any other URL, a URL
     * with fewer than three parts, or a null item id or endpoint is ignored.
     */
    private Observer<Notification> notificationsObserver = new Observer<Notification>() {
        @Override
        public void update(LooperAwareObservable<Notification> observable, Notification value) {
            boolean needToRefresh;
            try {
                String url = (value != null ? value.getURL() : null);
                if (url != null && itemId != null && endPointType != null) {
                    if (url.startsWith("/newsfeed")) {
                        // Splitting "/checkins/abc" on "/" gives "", "checkins", "abc", so the id
                        // is parts[2].
                        String[] parts = url.split("[/]");
                        if (parts.length > 2) {
                            String newsFeedId = parts[2];
                            needToRefresh = (endPointType == EndPointType.NEWS_FEED && itemId.equals(newsFeedId)) ||
                                    (endPointType == EndPointType.CHECK_IN && itemId.equals(extractCheckInIdFromNewsFeedId(newsFeedId)));
                        } else needToRefresh = false;
                    } else if (url.startsWith("/checkins")) {
                        String[] parts = url.split("[/]");
                        if (parts.length > 2) {
                            String checkInId = parts[2];
                            needToRefresh = (endPointType == EndPointType.NEWS_FEED && extractCheckInIdFromNewsFeedId(itemId).equals(checkInId)) ||
                                    (endPointType == EndPointType.CHECK_IN && itemId.equals(checkInId));
                        } else needToRefresh = false;
                    } else needToRefresh = false;
                } else needToRefresh = false;
            } catch (Throwable exception) {
                //assume that it is about current screen
                Log.e(LOG_TAG, "Could not check if notification is for current comments and likes screen - " +
                        "performing refreshSoundscapes just in case!", exception);
                // If matching throws, the screen refreshes anyway rather than risk missing an
                // update.
                needToRefresh = true;
            }

            if (needToRefresh) {
                refresh();
            }
        }
    };

    /**
     * Only ids that start with "checkin" and split on "_" into exactly three parts are changed:
     * "checkin_A_B" gives "A". Any other id, such as "checkin_A" or "post_1", is returned
     * unchanged.
     */
    private static final String extractCheckInIdFromNewsFeedId(String newsfeedId) {
        String checkInId;
        if (newsfeedId.startsWith("checkin")) {
            String[] parts = newsfeedId.split("[_]");
            if (parts.length == 3) {
                checkInId = parts[1];
            } else checkInId = newsfeedId;
        } else checkInId = newsfeedId;
        return checkInId;
    }

    /**
     * Always uses the CHECK_IN endpoint; type is stored as given, while subtype and user id are
     * stored only when non-null.
     */
    public static LikesAndCommentsDetailsFragment newInstance(ICheckIn checkIn) {
        LikesAndCommentsDetailsFragment checkInDetailsFragment = new LikesAndCommentsDetailsFragment();
        Bundle bundle = new Bundle();

        bundle.putString(PARAMETER_ITEM_ID_KEY, checkIn.getId());
        bundle.putSerializable(PARAMETER_ITEM_ENDPOINT, EndPointType.CHECK_IN);
        bundle.putString(PARAMETER_ITEM_TYPE_KEY, checkIn.getType());
        String itemSubtype = checkIn.getSubtype();
        if (itemSubtype != null) {
            bundle.putString(PARAMETER_ITEM_SUBTYPE_KEY, itemSubtype);
        }
        String fromUserId = checkIn.getUserId();
        if (fromUserId != null) {
            bundle.putString(PARAMETER_FROM_USER_ID_KEY, fromUserId);
        }

        checkInDetailsFragment.setArguments(bundle);
        return checkInDetailsFragment;
    }

    /**
     * Item type, subtype and user id may be null; null values are not put into the arguments.
     */
    public static LikesAndCommentsDetailsFragment newInstance(EndPointType endPoint, String itemId, String itemType, String itemSubtype, String fromUserId) {
        LikesAndCommentsDetailsFragment checkInDetailsFragment = new LikesAndCommentsDetailsFragment();
        Bundle bundle = new Bundle();

        bundle.putString(PARAMETER_ITEM_ID_KEY, itemId);
        bundle.putSerializable(PARAMETER_ITEM_ENDPOINT, endPoint);
        if (itemType != null) {
            bundle.putString(PARAMETER_ITEM_TYPE_KEY, itemType);
        }
        if (itemSubtype != null) {
            bundle.putString(PARAMETER_ITEM_SUBTYPE_KEY, itemSubtype);
        }
        if (fromUserId != null) {
            bundle.putString(PARAMETER_FROM_USER_ID_KEY, fromUserId);
        }

        checkInDetailsFragment.setArguments(bundle);
        return checkInDetailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state wins over arguments when present; both carry the same keys, so the fields
        // are restored after recreation.
        super.onCreate(savedInstanceState);
        // 200 ms fade-in, played the first time the comment count and the heart become visible.
        alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(200);
        tagList = new ArrayList<>();
        // Starts empty so the adapter has a list to show before the first load; the list view gets
        // it in onViewCreated.
        responseCache = new Pair(new ArrayList<Like>(), new ArrayList<Comment>());
        likesAndCommentsDetailsAdapter = new LikesAndCommentsDetailsAdapter(getActivity(), responseCache.second);

        Bundle bundle;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = this.getArguments();
        }

        itemId = bundle.getString(PARAMETER_ITEM_ID_KEY);
        itemType = bundle.getString(PARAMETER_ITEM_TYPE_KEY);
        itemSubtype = bundle.getString(PARAMETER_ITEM_SUBTYPE_KEY);
        fromUserId = bundle.getString(PARAMETER_FROM_USER_ID_KEY);
        endPointType = (EndPointType) bundle.getSerializable(PARAMETER_ITEM_ENDPOINT);

        activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(itemType, itemSubtype);
        // An unknown type or subtype falls back to the definition for type "activity" and subtype
        // "run", so the color lookups in onViewCreated get a definition.
        if(null == activityDefinition) {
            activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // fromUser is saved too, beside the keys that onCreate reads back.
        outState.putString(PARAMETER_ITEM_ID_KEY, itemId);
        outState.putString(PARAMETER_ITEM_TYPE_KEY, itemType);
        outState.putString(PARAMETER_ITEM_SUBTYPE_KEY, itemSubtype);
        outState.putString(PARAMETER_FROM_USER_ID_KEY, fromUserId);
        outState.putSerializable(PARAMETER_ITEM_ENDPOINT, endPointType);
        outState.putParcelable(PARAMETER_FROM_USER_POINTER_KEY, fromUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_likes_and_comments_details, container, false);
        comments = (ListView) root.findViewById(R.id.fragment_like_and_comments_details_listview);
        toolbarTextview = (TextView) root.findViewById(R.id.activity_with_fragment_toolbar_textview);
        likes = (CenteredCustomFontViewWithText) root.findViewById(R.id.fragment_check_in_details_likes);
        toolbar = (Toolbar) root.findViewById(R.id.fragment_like_and_comments_details_toolbar);

        hintListView = (ListView) root.findViewById(R.id.fragment_newsfeed_hint);
        hintShadow = root.findViewById(R.id.hint_shadow);
        // Hints stay hidden until the text watcher finds a word longer than two characters.
        hintListView.setVisibility(View.GONE);
        hintShadow.setVisibility(View.GONE);
        hintListView.setAdapter(new SmallAvatarListAdapter(getActivity(), onHintClicked));

        // Calls onSoftKeyboardShow and onSoftKeyboardHide on this fragment; it is unregistered in
        // onDestroy.
        softKeyboardStateListener = new SoftKeyboardStateListener(root, this);

        // The comment count and heart stay hidden until the first successful load fades them in.
        toolbarTextview.setVisibility(View.GONE);
        likes.setVisibility(View.GONE);
        initCommentsAndLikes(endPointType);

        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        // The answer arrives in onRetrieved, which adds the comment box, so the box is missing
        // until the profile is known.
        userProfileRetriever.retrieveCurrentProfile();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the keyboard listener created in onCreateView.
        softKeyboardStateListener.unregister();
        softKeyboardStateListener = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        comments.setAdapter(likesAndCommentsDetailsAdapter);

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        toolbarTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.setBackgroundColor(DetailsBackgroundColorResolver.getToolbarColor(activityDefinition));
        ColorUtils.setStatusBarColor(getActivity(),
                DetailsBackgroundColorResolver.getStatusBarColorForLollipop(activityDefinition),
                DetailsBackgroundColorResolver.getToolbarColor(activityDefinition));
        // Some activity definitions need inverted colors: the toolbar text, heart and icons then
        // all use the clickable-string color instead of white.
        if (DetailsBackgroundColorResolver.shouldColorsBeInverted(activityDefinition)) {
            int reverseColor = ContextCompat.getColor(getActivity(), R.color.newsfeed_clickable_string);
            toolbarTextview.setTextColor(reverseColor);

            likes.setTextColor(reverseColor);
            likes.setTextColorChecked(reverseColor);
            likes.setIconColor(reverseColor);
            likes.setIconColorChecked(reverseColor);

            ColorUtils.setToolbarTextAndIconColors(toolbar, reverseColor);
        }else{
            ColorUtils.setToolbarTextAndIconColors(toolbar, Color.WHITE);
        }

        // The filled heart shows the checked (liked) state and the outline heart the unchecked
        // one.
        likes.setIconTextChecked(ArgusIconMap.getInstance().get("HEART_FILLED").toString());
        likes.setIconText(ArgusIconMap.getInstance().get("HEART").toString());
        likes.setOnClickListener(likesClickListener);
    }

    /**
     * Returns 0 and logs when the text is not a number, for example the empty text set after a
     * failed load, so a like then shows "1".
     */
    private int getLikesAmount(final CenteredCustomFontViewWithText checkBox) {
        int amount = 0;
        try {
            amount = Integer.valueOf(checkBox.getText().toString());
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, String.format("Failed to parse a number of likes: \"%s\"", checkBox.getText().toString()), e);
        }
        return amount;
    }

    /**
     * Half of the height below the toolbar, e.g. root 1200 px and toolbar 200 px give 500 px for
     * the comment box.
     */
    private int getAvailableHeightForEditText() {
        int availableSpace = root.getHeight() - toolbar.getHeight();
        return availableSpace / 2;
    }

    @Override
    public void onSoftKeyboardHide() {
        // Scrolls to the last row (header included in the count) whenever the keyboard opens or
        // closes, then caps the comment box height.
        if(null != comments.getAdapter() && !comments.getAdapter().isEmpty()) {
            comments.setSelection(comments.getAdapter().getCount() - 1);
        }
        editTextViewHolder.getEditText().setMaxHeight(getAvailableHeightForEditText());
    }

    @Override
    public void onSoftKeyboardShow() {
        if (null != comments.getAdapter() && !comments.getAdapter().isEmpty()) {
            comments.setSelection(comments.getAdapter().getCount() - 1);
        }
        editTextViewHolder.getEditText().setMaxHeight(getAvailableHeightForEditText());
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Storing the profile first means postOnClick and the like handler see it as soon as the
        // comment box exists.
        mUserProfie = userProfile;
        FrameLayout writeComment = (FrameLayout) root.findViewById(R.id.fragment_like_and_comments_details_edittext);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path_roboto_medium));

        // The text watcher drives the post button and hints, and the post listener sends the
        // comment; both are wired only here.
        editTextViewHolder.inflate(LayoutInflater.from(getActivity()), hintTextWatcher, postOnClick, font, mUserProfie);
        writeComment.addView(editTextViewHolder.getView(itemId));
    }

    /**
     * Attach user name to comments and likes.
     *
     * @return List of relevant users.
     */
    private List<UserPointer> attachUserData(UserPointer from) {
        // Builds candidates for people hints on a copy of community, so the shared map is not
        // changed. Like authors, comment authors and users found through comment tags overwrite
        // entries with the same id. from is appended after this merge and the result is sorted.
        HashMap<String, UserPointer> uniqueUsers = new HashMap<>(community);

        Pair<ArrayList<Like>, ArrayList<Comment>> item = responseCache;
        attachUsersFromLikes(item, uniqueUsers);
        attachUsersFromComments(item, uniqueUsers);

        ArrayList<UserPointer> users = new ArrayList<>(uniqueUsers.values());
        if (from != null) users.add(from);
        Collections.sort(users);
        return users;
    }

    private void attachUsersFromLikes(Pair<ArrayList<Like>, ArrayList<Comment>> item, HashMap<String, UserPointer> uniqueUsers) {
        List<Like> likes = item.first;
        for (Like like : likes) {
            uniqueUsers.put(like.getFrom().getId(), like.getFrom());
        }
    }

    private void attachUsersFromComments(Pair<ArrayList<Like>, ArrayList<Comment>> item, HashMap<String, UserPointer> uniqueUsers) {
        List<Comment> comments = item.second;
        for (Comment comment : comments) {
            // The comment's tags and the map go to Tag.extractUsersFromTags before the author is
            // recorded.
            Tag.extractUsersFromTags(comment.getTags(), uniqueUsers);
            uniqueUsers.put(comment.getFrom().getId(), comment.getFrom());
        }
    }

    /**
     * Resets the counters to zero and the heart to unchecked until the first load replaces them.
     */
    private void initCommentsAndLikes(EndPointType endPointType) {
        toolbarTextview.setText("0 Comments");
        likes.setText("0");
        likes.setIconText(ArgusIconMap.getInstance().get("HEART").toString());
        likes.setChecked(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads on every start, so returning to the screen shows current data.
        refresh();

        // The observer is registered only between onStart and onStop, so notifications refresh
        // only a started screen.
        MyGcmListenerService.addOnNotificationReceivedObserver(notificationsObserver);
    }

    @Override
    public void onStop() {
        MyGcmListenerService.deleteOnNotificationReceivedObserver(notificationsObserver);

        super.onStop();
    }

    /**
     * Sends up to four independent requests whose answers can arrive in any order: friends and
     * followers fill community, the user request runs only until fromUser is known, and the
     * likes-and-comments request rebuilds the screen. A null item id logs and loads nothing.
     */
    private void refresh() {
        API.getInstance().asyncCallRequest(new FriendsFlatRequest(), communityResponse);
        API.getInstance().asyncCallRequest(new FollowersRequest(), communityResponse);

        if (fromUser == null && !TextUtils.isEmpty(fromUserId)) {
            API.getInstance().asyncCallRequest(new UserRequest(fromUserId), this);
        }

        if (itemId != null) {
            API.getInstance().asyncCallRequest(new CommentsAndLikesRequest(endPointType, itemId), pairOnAPIAsyncResponse);
        } else {
            Log.wtf(LOG_TAG,
                    "ItemId is null! cannot load comments!");
        }
    }

    private API.OnAPIAsyncResponse<Pair<List<Like>, List<Comment>>> pairOnAPIAsyncResponse = new API.OnAPIAsyncResponse<Pair<List<Like>, List<Comment>>>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<Pair<List<Like>, List<Comment>>> request, Pair<List<Like>, List<Comment>> response) {
            // The cache is replaced before the attachment check, so hint lookups use the newest
            // data even if the views are not updated.
            LikesAndCommentsDetailsFragment.this.responseCache = new Pair(new ArrayList(response.first), new ArrayList(response.second));

            Activity activity = getActivity();
            // Stops when the views were never created or the fragment is no longer attached to a
            // running activity.
            if (root == null || !ContextUtils.isAttachedToNotFinishing(LikesAndCommentsDetailsFragment.this)) return;
            root.findViewById(R.id.activity_with_fragment_progressbar).setVisibility(View.GONE);

            // Removes the previous likes header so repeated refreshes do not stack headers.
            if (headerView != null && comments.getHeaderViewsCount() != 0) {
                comments.removeHeaderView(headerView);
            }
            //Detach the adapter before the header view is added again
            comments.setAdapter(null);
            // A likes header is added only when there are likes; its width is the root width minus
            // twice the outer comment padding.
            if (!response.first.isEmpty()) {
                LikeViewHolder likeViewHolder = new LikeViewHolder();
                likeViewHolder.inflate(getActivity());
                likeViewHolder.fill(responseCache.first, root.getWidth()
                                - getResources().getDimensionPixelSize(R.dimen.comment_view_padding_outer_content) * 2,
                        itemId, endPointType.toString());
                headerView = likeViewHolder.getView();
                comments.addHeaderView(headerView);
            }

            // A new adapter over the new comments list keeps responseCache.second and the adapter
            // pointing at the same list for addCommentToUI.
            likesAndCommentsDetailsAdapter = new LikesAndCommentsDetailsAdapter(activity, responseCache.second);
            comments.setAdapter(likesAndCommentsDetailsAdapter);
            // Moves the selection to the last comment's index so the list opens near the newest
            // comments.
            comments.setSelection(responseCache.second.size() - 1);
            toolbarTextview.setText(String.valueOf(responseCache.second.size()) + " Comments");
            likes.setText(String.valueOf(responseCache.first.size()));
            likes.setTextChecked(String.valueOf(responseCache.first.size()));

            // Fades the count in only the first time; later loads just update the text.
            if (toolbarTextview.getVisibility() != View.VISIBLE) {
                toolbarTextview.setVisibility(View.VISIBLE);
                toolbarTextview.startAnimation(alphaAnimation);
            }
            // Without a known profile id the heart stays as it is and is not shown; otherwise it
            // is checked when any like's author id matches the profile id, ignoring case.
            if (mUserProfie == null || mUserProfie.getId() == null) return;
            boolean userLiked = false;
            for (Like inLike : response.first) {
                if (inLike.getFrom().getId().equalsIgnoreCase(mUserProfie.getId())) {
                    userLiked = true;
                    break;
                }
            }
            likes.setChecked(userLiked);
            if (likes.getVisibility() != View.VISIBLE) {
                likes.setVisibility(View.VISIBLE);
                likes.startAnimation(alphaAnimation);
            }
        }

        @Override
        public void onAPIRequestFailure(APIRequest<Pair<List<Like>, List<Comment>>> request, APIException exception) {
            // Hides the spinner and resets the counters; the empty likes text reads as 0 in
            // getLikesAmount.
            if (root != null) {
                root.findViewById(R.id.activity_with_fragment_progressbar).setVisibility(View.GONE);
                toolbarTextview.setText("0 Comments");
                likes.setText("");
            }
        }
    };

    private TextWatcher hintTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // The post button is shown only while there is text. Hints look at the last word only and
        // need more than two characters: "hi #ru" searches hashtags for "ru", "see ann" filters
        // people by "ann", and "hi al" hides the hints.
        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s.toString())) {
                editTextViewHolder.getPostButton().setVisibility(View.GONE);
            } else {
                editTextViewHolder.getPostButton().setVisibility(View.VISIBLE);
            }

            String lastWord = getLastWordFromString(s.toString());
            if (TextUtils.isEmpty(lastWord) || lastWord.length() <= 2) {
                hintListView.setVisibility(View.GONE);
                hintShadow.setVisibility(View.GONE);
            } else {
                if (lastWord.startsWith("#")) {
                    handleHashTags(lastWord);
                } else {
                    handlePeople(lastWord);
                }
            }
        }
    };

    /**
     * Dismisses the dialog and finishes the host activity, if the fragment is still attached.
     */
    DialogInterface.OnClickListener closeActivityListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    };

    /**
     * Returns the text after the last space: "hello wor" gives "wor", text with no space gives the
     * whole text, and a trailing space gives "".
     */
    private String getLastWordFromString(String sentence) {
        return sentence.substring(sentence.lastIndexOf(" ") + 1);
    }

    /**
     * Filters the people from attachUserData by a case-insensitive substring match on the name,
     * e.g. "ann" matches "Joanna". The hints are shown only when something matches, and nothing
     * happens before an adapter exists.
     */
    private void handlePeople(String lastWord) {
        if (likesAndCommentsDetailsAdapter != null) {
            List<UserPointer> sortedList = likesAndCommentsDetailsAdapter.getData(fromUser);
            ArrayList<UserPointer> newData = new ArrayList<>();
            for (UserPointer like : sortedList) {
                if (like.getName().toLowerCase().contains(lastWord.toLowerCase())) {
                    newData.add(like);
                }
            }
            if (!newData.isEmpty()) {
                ((SmallAvatarListAdapter) hintListView.getAdapter()).clearData();
                ((SmallAvatarListAdapter) hintListView.getAdapter()).swapData(newData);
                hintListView.setVisibility(View.VISIBLE);
                hintShadow.setVisibility(View.VISIBLE);
            } else {
                hintListView.setVisibility(View.GONE);
                hintShadow.setVisibility(View.GONE);
            }
        }
    }

    private void handleHashTags(final String lastWord) {
        // Only the first "#" is removed, so "#run" searches for "run".
        final String hashlessWord = lastWord.replaceFirst("#", "");
        ((SmallAvatarListAdapter) hintListView.getAdapter()).clearData();
        // The list is cleared and shown before the search returns, then hidden if the search finds
        // nothing.
        hintListView.setVisibility(View.VISIBLE);
        hintShadow.setVisibility(View.VISIBLE);
        API.getInstance().asyncCallRequest(new SearchHashTagsRequest(hashlessWord), new API.OnAPIAsyncResponse<List<String>>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<List<String>> request, List<String> response) {
                ArrayList<UserPointer> followElements = new ArrayList<>();
                for (String s : response) {
                    // Each hashtag becomes a hint row with an empty id and the name "#" plus the
                    // tag.
                    followElements.add(new UserPointer("", "#" + s));
                }
                SmallAvatarListAdapter adapter = (SmallAvatarListAdapter) hintListView.getAdapter();
                adapter.swapData(followElements);
                if (followElements.isEmpty()) {
                    hintListView.setVisibility(View.GONE);
                    hintShadow.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<String>> request, APIException exception) {
                // A failed search leaves the cleared hint list visible and passes the error to the
                // shared handler.
                ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, exception, null);
                Log.w(LOG_TAG, "Error occurred while retrieving search hashtags from the API", exception);
            }
        });
    }


    private View.OnClickListener onHintClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SmallAvatarListAdapter.Holder holder = (SmallAvatarListAdapter.Holder) v.getTag();

            EditText editText = editTextViewHolder.getEditText();
            String text = editText.getText().toString();
            String lastWord = getLastWordFromString(text);
            // Replaces the typed last word with the picked hint and a space, e.g. "thanks jo" plus
            // picking "John" becomes "thanks John ".
            String sentence = text.substring(0, text.length() - lastWord.length());
            editText.setText(sentence + holder.getTextView().getText() + " ");
            hintListView.setVisibility(View.GONE);
            hintShadow.setVisibility(View.GONE);

            // The link for the tag comes from the tag object stored on the hint row's text view.
            String lastWordTag = holder.getTextView().getTag().toString();
            // A picked hashtag (the typed word starts with '#') keeps its tag; a picked user gets
            // the user prefix.
            if (!lastWord.startsWith("#")) {
                lastWordTag = USER_URL_PREFIX + lastWordTag;
            }
            // The tag is sent with the next comment; the list is cleared when that comment is
            // posted.
            tagList.add(new Tag(holder.getTextView().getText().toString(), lastWordTag));
            // Puts the cursor at the end so typing continues after the inserted name.
            editText.requestFocus();
            editText.setSelection(editText.length());
        }
    };

    /**
     * Shows a comment before the server confirms it. The author id comes from the default session
     * (empty if none) and the name from the profile, or "Undef user". The comment gets the literal
     * id "id", which the failure handler uses with the text to find and remove it.
     */
    private void addCommentToUI(String commentMessage, List<Tag> tags) {
        Session session = SessionController.getDefaultSession();
        if (responseCache == null) {
            return;
        }
        String s = "";
        if (session != null) {
            s = session.getUserId();
        }
        String test = "Undef user";
        if (mUserProfie != null) {
            test = mUserProfie.getName();
        }
        UserPointer from = new UserPointer(s, test);
        Calendar calendar = Calendar.getInstance();
        Comment comment = new Comment("id", from, commentMessage, calendar.getTimeInMillis(), tags);

        // Adding to responseCache.second changes the adapter's own list, so notifyDataSetChanged
        // below is enough to show it.
        responseCache.second.add(comment);
        toolbarTextview.setText(responseCache.second.size() + " Comments");
        KeyboardUtils.hideSoftKeyboard(editTextViewHolder.getEditText());
        editTextViewHolder.getEditText().setText("");

        likesAndCommentsDetailsAdapter.notifyDataSetChanged();
    }

    /**
     * On success the screen reloads and server data replaces the local comment. On failure the
     * text goes back into the comment box and the keyboard opens. Every local comment with id "id"
     * and the same text is removed, and the count is updated from a string resource.
     */
    API.OnAPIAsyncResponse<Comment> apiSyncResponseComment = new API.OnAPIAsyncResponse<Comment>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<Comment> request, Comment response) {
            refresh();
        }

        @Override
        public void onAPIRequestFailure(APIRequest<Comment> request, APIException exception) {
            Log.w(LOG_TAG, "Error occurred while fetching comments from the API", exception);
            if (request instanceof NewCommentRequest) {
                NewCommentRequest commentRequest = (NewCommentRequest) request;
                editTextViewHolder.getEditText().setText(commentRequest.getComment());
                KeyboardUtils.showSoftKeyboard(editTextViewHolder.getEditText());
                for(Iterator<Comment> iterator = responseCache.second.iterator(); iterator.hasNext();) {
                    Comment comment = iterator.next();
                    if("id".equals(comment.getId()) && comment.getComment().equals(commentRequest.getComment())) {
                        iterator.remove();
                    }
                }
                toolbarTextview.setText(String.format(getString(R.string.number_of_comments), responseCache.second.size()));
            }
        }
    };

    /**
     * Passed to every comment row; the list reloads whether the delete succeeds or fails, so it
     * matches the server either way.
     */
    API.OnAPIAsyncResponse<Boolean> commentDeletingResponse = new API.OnAPIAsyncResponse<Boolean>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
            refresh();
        }

        @Override
        public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception) {
            refresh();
        }
    };

    private void sendCommentToServer(String comment, String parentId, List<Tag> tags) {
        // The parent id is the item id, so the comment is attached to this item on the current
        // endpoint.
        NewCommentRequest commentsRequest = new NewCommentRequest(endPointType, parentId, comment, tags);
        API.getInstance().asyncCallRequest(commentsRequest, apiSyncResponseComment);
    }


    @Override
    public void onAPIRequestSuccess(APIRequest<User> request, User response) {
        // Once set, refresh stops requesting the owner.
        fromUser = new UserPointer(response.getId(), response.getName());
    }


    @Override
    public void onAPIRequestFailure(APIRequest<User> request, APIException exception) {
        Log.w(LOG_TAG, "Error occurred while attempting to fetch user data from the API", exception);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };
        // The shared failure handler gets a retry action that runs refresh again.
        ExceptionHandlerResolver.resolveApiFailure(getActivity(), request, exception, runnable);
    }

    /**
     * Comment rows for the list. Each getView builds a new CommentViewHolder and ignores
     * convertView; each row gets the item id and the delete callback.
     */
    private class LikesAndCommentsDetailsAdapter extends ArrayAdapter<Comment> {

        public LikesAndCommentsDetailsAdapter(Context context, List<Comment> objects) {
            super(context, R.layout.fragment_likes_and_comments_details, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommentViewHolder commentViewHolder = new CommentViewHolder();
            commentViewHolder.inflate((Activity) getContext());
            commentViewHolder.fill(getItem(position), itemId, commentDeletingResponse);


            return commentViewHolder.getView();
        }

        /**
         * Gives the text watcher the people hints computed by attachUserData from the fragment's
         * current data.
         */
        public List<UserPointer> getData(UserPointer from) {
            return attachUserData(from);
        }
    }

}
