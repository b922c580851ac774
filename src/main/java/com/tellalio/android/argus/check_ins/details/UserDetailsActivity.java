/*
 * Shows one user's profile header (avatar, blurred or custom background, about text, community
 * counts, friend and follow buttons) above a hexagon grid of that user's check-in timeline.
 * onCreate reads the user id from the intent, sets up views, the grid layout and placeholder
 * buttons, then fills the header from a restored User or requests it through startDownload. Each
 * request sent by the friend and follow buttons ends, on success or failure, by calling
 * startDownload, so the reloaded User rebuilds the button state in setupUser. The timeline adapter
 * is built only after onResume has retrieved the signed-in profile, and it pages older data from
 * the shared timelineCursor as cells near the end are filled. Scrolling fades in the toolbar and
 * slides the header up.
 */
package com.tellalio.android.argus.check_ins.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FriendRequestResponse;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.StartFollowResponse;
import com.tellalio.android.argus.api.model.User;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendRemoveRequest;
import com.tellalio.android.argus.api.request.FriendRequestDecisionRequest;
import com.tellalio.android.argus.api.request.FriendRequestPost;
import com.tellalio.android.argus.api.request.StartFollowRequest;
import com.tellalio.android.argus.api.request.StopFollowRequest;
import com.tellalio.android.argus.api.request.UserRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.APICheckInsFragmentLoader;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.adapters.HexagonDimension;
import com.tellalio.android.argus.check_ins.adapters.TimelineCursorCollectionAdapter;
import com.tellalio.android.argus.check_ins.adapters.decorator_factories.EmptyHexagonFactory;
import com.tellalio.android.argus.check_ins.timeline.APITimelineCursor;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.community.UserPointerListActivity;
import com.tellalio.android.argus.db.ObjectCursor;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.settings.SocialSettingsActivity;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.utils.picasso.BlurTransformation;
import com.tellalio.android.argus.utils.picasso.PicassoHttps;
import com.tellalio.android.argus.view.CenteredCustomFontViewWithText;
import com.tellalio.android.argus.view.HexImageView;
import com.tellalio.android.argus.view.HexagonCollectionViewLayout;
import com.squareup.picasso.RequestCreator;

import hell.views.AbsoluteScrollView;
import hell.views.CollectionItemViewFactory;
import hell.views.CollectionView;
import hell.views.ItemPath;

import java.util.Collection;
import java.util.List;

/**
 * Shows a user's profile and timeline, with friend and follow buttons
 * that are hidden when the profile belongs to the signed in user.
 */

public class UserDetailsActivity
        extends AppCompatActivity
        implements API.OnAPIAsyncResponseWeak<User>, UserProfileRetriever.UserRetrieveListener {
    
    private static final String LOG_TAG = "UserDetailsActivity";
    
    /**
     * Serves both as the intent extra key for the user id and as the shared-element transition
     * name given to the avatar in findViews.
     */
    public static final String USER_ID_KEY = "USER_ID_KEY";

    /**
     * Bundle key for the parcelled User, so a recreated activity can fill the header without a new
     * network request.
     */
    private static final String USER_KEY = "USER_KEY";
    
    /**
     * Tile colour passed both to the empty-hexagon factory and to the adapter's item view
     * factories.
     */
    private static final int BACKGROUND_COLOR_TILE = 0xFFE7E9EC;
    
    /**
     * Bundle key for the parcelled timeline cursor, so loaded sections and paging state survive
     * recreation.
     */
    private static final String INSTANCE_STATE_API_CURSOR_KEY = "API CURSOR";

    /**
     * Starts as the intent extra and is overwritten by setupUser with the id from the downloaded
     * User; requests, community lists and the timeline cursor all read it.
     */
    private String thisUserId;
    /**
     * Null until restored in onCreate or delivered by onAPIRequestSuccess; most header code checks
     * it for null first.
     */
    private User user;

    private HexImageView avatar;
    private ImageView background;
    private TextView quote;

    private TextView friends;
    private TextView following;
    private TextView followers;

    private CenteredCustomFontViewWithText leftButton;
    private CenteredCustomFontViewWithText rightButton;

    private Toolbar toolbar;
    private TextView username;
    private TextView toolbarTextView;
    private View root;

    private View toolbarBackground;
    /**
     * Signed-in user's own profile from the retriever; it feeds the timeline adapter and the
     * social-setup check run before each friend or follow request.
     */
    private @Nullable UserProfile mUserProfile;
    /**
     * Created once, in the first onRetrieved call; later retrievals only update mUserProfile.
     */
    private TimelineCollectionAdapter timelineAdapter;
    private CollectionView collectionView;
    /**
     * Set in initCollectionView; it is null only when a restored bundle held no cursor under its
     * key.
     */
    @Nullable
    private APITimelineCursor timelineCursor;
    private Typeface face;
    private HexagonDimension hexagonDimension;
    private View buttonContainer;
    /**
     * Stays -1 until the first global layout; loadBackground does nothing until it is positive,
     * and updateToolbarColorSet uses it as the scroll distance over which the toolbar fades in.
     */
    private int avatarTopPositionInPixel = -1;
    /**
     * onResume replaces this with a fresh retriever each time, and onPause detaches the listener
     * of whichever instance is current.
     */
    private UserProfileRetriever userProfileRetriever = new UserProfileRetriever();

    /**
     * Kept in a field after onRetrieved assigns it, so the lambda stays referenced while the grid
     * uses it.
     */
    private AbsoluteScrollView.OnScrollChangeListener collectionViewOnScrollChangeListener;

    /**
     * The shared element's transition name is USER_ID_KEY, the same name findViews gives the
     * avatar, so the caller's view animates into this screen's avatar.
     */
    public static void start(Activity activity, View sharedElem, String userId) {
        ActivityCompat.startActivity(activity,
                new Intent(activity, UserDetailsActivity.class).putExtra(USER_ID_KEY, userId),
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedElem, USER_ID_KEY).toBundle()
        );
    }

    /**
     * Starts from the application context, which is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
     * required for startActivity to succeed.
     */
    public static void start(String userId) {
        Context context = ApplicationContextProvider.getApplicationContext();
        context.startActivity(new Intent(context, UserDetailsActivity.class)
                              .putExtra(USER_ID_KEY, userId)
                              .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews must follow setContentView, and thisUserId must be read before
        // initCollectionView because a new timeline cursor is built from it.
        setContentView(R.layout.activity_user_details);

        thisUserId = getIntent().getStringExtra(USER_ID_KEY);
        // A restored User lets the branch below call setupUser directly instead of startDownload.
        user = savedInstanceState != null ? savedInstanceState.<User>getParcelable(USER_KEY) : null;
        // Medium Roboto face used by createCommunityText when styling the count labels.
        face = Typeface.createFromAsset(getAssets(), getString(R.string.font_path_roboto_medium));

        findViews();
        initCollectionView(savedInstanceState);
        initActionButtons();
        initCommunityButtons();
        initToolbar();

        // With no saved User the header keeps its placeholder text until the request started by
        // startDownload answers in onAPIRequestSuccess.
        if (user != null) {
            setupUser();
        } else {
            startDownload();
        }
        // Registered after the user branch so the first layout pass can read either the restored
        // user or, failing that, the intent id for the avatar URL.
        afterLayout();

        // Black status bar with light content to match the dark header background.
        ColorUtils.setStatusBarColor(this, Color.BLACK, Color.WHITE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new retriever each resume means the signed-in profile is fetched again whenever the
        // screen comes back; onRetrieved builds the adapter only the first time.
        userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching stops a profile that arrives after pause from reaching this activity.
        userProfileRetriever.setRetrieveListener(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (user != null) {
            outState.putParcelable(USER_KEY, user);
        }
        // The cursor is written even when null; initCollectionView then reads null back rather
        // than building a new cursor.
        outState.putParcelable(INSTANCE_STATE_API_CURSOR_KEY, timelineCursor);
    }

    private void findViews() {
        avatar = (HexImageView) findViewById(R.id.user_details_avatar);
        background = (ImageView) findViewById(R.id.user_details_background);
        quote = (TextView) findViewById(R.id.user_details_quote);

        friends = (TextView) findViewById(R.id.user_details_friends);
        following = (TextView) findViewById(R.id.user_details_following);
        followers = (TextView) findViewById(R.id.user_details_followers);

        leftButton = (CenteredCustomFontViewWithText) findViewById(R.id.activity_user_details_left_button);
        rightButton = (CenteredCustomFontViewWithText) findViewById(R.id.activity_user_details_right_button);
        toolbar = (Toolbar) findViewById(R.id.user_details_toolbar);
        toolbarBackground = findViewById(R.id.user_details_toolbar_background);

        username = (TextView) findViewById(R.id.user_details_user_name);
        collectionView = (CollectionView) findViewById(R.id.collection_view);
        toolbarTextView = (TextView) findViewById(R.id.user_details_title);
        root = findViewById(R.id.user_details_root);
        buttonContainer = findViewById(R.id.activity_user_details_two_buttons);

        // Matches the name used by start(Activity, View, String) so the shared-element transition
        // finds its target.
        ViewCompat.setTransitionName(avatar, USER_ID_KEY);
    }

    private void startDownload() {
        // The request is answered by this activity's own onAPIRequestSuccess and
        // onAPIRequestFailure; each call reads the current thisUserId.
        final UserRequest request = new UserRequest(thisUserId);
        API.getInstance().asyncCallRequest(request, this);
    }

    private void afterLayout() {
        // A one-shot global layout listener, because avatar and root sizes are zero until the
        // first layout has run.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Saved for the toolbar fade and as the signal that loadBackground may now size
                // its image.
                avatarTopPositionInPixel = avatar.getTop();
                // Top padding equal to the header's bottom plus 10dp starts the grid below the
                // header, which the scroll listener later slides up over it.
                collectionView.setPadding(0, root.getBottom() + getCollectionViewPadding(), 0, 0);

                // The toolbar starts fully transparent with a white title and icons;
                // updateToolbarColorSet raises alpha as the grid scrolls.
                toolbarBackground.setAlpha(0);
                toolbarTextView.setAlpha(0);

                ColorUtils.setToolbarTextAndIconColors(toolbar, Color.WHITE);

                Uri avatarUri;
                if (user != null) {
                    // The avatar picture is requested at the avatar's measured width; before the
                    // User arrives the URL is built from the intent id alone.
                    avatarUri = user.getPictureUri(avatar.getWidth());
                } else {
                    avatarUri = API.getUserProfilePictureUrl(thisUserId, avatar.getWidth());
                }
                if (avatarUri != null) {
                    PicassoHttps.buildAvatarRequest(avatarUri, avatar);
                }

                // Called here and in setupUser, so whichever of layout and user download finishes
                // second finds both the user and a positive avatar position.
                loadBackground();

                // Removed inside the callback so this setup runs only once, not on every relayout.
                ViewUtils.removeOnGlobalLayoutListener(
                        root.getViewTreeObserver(),
                        this
                );
            }
        });
    }

    private void initActionButtons() {
        // Both buttons start disabled with a "Pending" label; setupUser enables and relabels them
        // once the User is known.
        leftButton.setEnabled(false);
        leftButton.setIconText(ArgusIconMap.getInstance().get("ADD_FRIEND_ICON_NAME").toString());
        leftButton.setIconTextChecked(ArgusIconMap.getInstance().get("FRIENDS_ICON_NAME").toString());
        leftButton.setText("Pending");
        leftButton.setIconText("");

        rightButton.setEnabled(false);
        rightButton.setIconText(ArgusIconMap.getInstance().get("FOLLOW_ICON_NAME").toString());
        rightButton.setIconTextChecked(ArgusIconMap.getInstance().get("FOLLOWING_ICON_NAME").toString());
        rightButton.setText("Pending");
        rightButton.setIconText("");
        // The follow listener is attached now but has no effect until setupUser enables the
        // button.
        rightButton.setOnClickListener(startRemoveFollowing);
    }

    private void loadBackground() {
        // Needs the user for its URIs and a completed layout (positive avatar top) for a real
        // background width.
        if (user != null && avatarTopPositionInPixel > 0 && background != null) {
            // The image is requested at half the view width and then stretched by fit and
            // centerCrop, for example 540 px for a 1080 px wide view.
            int savedWidth = Math.round(background.getWidth() / 2f);
            Uri backgroundUri = user.getBackgroundUri(savedWidth);
            boolean backgroundNotSet = false;
            if (backgroundUri == null) {
                // Without a background URI the avatar picture, at the same size, becomes the
                // background source.
                backgroundUri = user.getPictureUri(savedWidth);
                backgroundNotSet = true;
            }
            RequestCreator requestCreator = PicassoHttps
                    .getInstance()
                    .load(backgroundUri)
                    ;
            if (backgroundNotSet) {
                // Without a dedicated background the avatar picture is shown blurred
                requestCreator.transform(new BlurTransformation(getBaseContext()));
            }
            // fit waits for the target's size and centerCrop fills it, trimming whichever
            // dimension overflows.
            requestCreator
                    .fit()
                    .centerCrop()
                    .into(background);
        }
    }

    @Override
    public void onAPIRequestSuccess(APIRequest<User> request, User response) {
        try {
            // A response arriving after finish() is dropped so no views of a closing screen are
            // touched.
            if (!isFinishing()) {
                user = response;
                setupUser();
            }
        } catch (Throwable t) {
            // Any exception thrown while filling the header is logged rather than allowed to crash
            // the callback.
            Log.w(LOG_TAG, "On API request success thrown exception!", t);
        }
    }

    private int getCollectionViewPadding() {
        // Converts 10dp to pixels for the current density, for example 30 px at a density of 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    }

    private void setupUser() {
        if (user != null) {
            // Later requests and community list links use the id reported by the server instead of
            // the intent's.
            thisUserId = user.getId();

            toolbarTextView.setText(user.getName());
            username.setText(user.getName());

            // Registered before the about text changes, so the next layout recomputes the grid
            // padding from the header's new height when the quote appears or disappears.
            quote.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    collectionView.setPadding(0, root.getBottom() + getCollectionViewPadding(), 0, 0);
                    ViewUtils.removeOnGlobalLayoutListener(
                            quote.getViewTreeObserver(),
                            this
                    );
                }
            });
            if (!TextUtils.isEmpty(user.getAbout())) {
                quote.setVisibility(View.VISIBLE);
                quote.setText(String.valueOf(user.getAbout()));
            } else {
                quote.setVisibility(View.GONE);
            }

            // Replaces the "..." placeholders set in initCommunityButtons with the real counts.
            friends.setText(createCommunityText(String.valueOf(user.getFriends().getCount()), "FRIENDS"));
            following.setText(createCommunityText(String.valueOf(user.getFollowing().getCount()), "FOLLOWING"));
            followers.setText(createCommunityText(String.valueOf(user.getFollowers().getCount()), "FOLLOWERS"));

            loadBackground();

            try {
                // On the viewer's own profile the friend and follow buttons are hidden and nothing
                // below runs; the id comparison ignores case.
                if (SessionController.getDefaultSession().getUserId().equalsIgnoreCase(user.getId())) {
                    buttonContainer.setVisibility(View.GONE);
                    return;
                }
            } catch (Throwable ignore) {
                // If reading the session throws, the buttons are hidden too, since the viewer
                // cannot be compared to this user.
                buttonContainer.setVisibility(View.GONE);
                return;
            }

            // Checked means following: setText supplies the unchecked "Follow" label and
            // setTextChecked the checked "Following" label.
            rightButton.setChecked(user.isFollowing());
            rightButton.setEnabled(true);
            rightButton.setText("Follow");
            rightButton.setIconText(ArgusIconMap.getInstance().get("FOLLOW_ICON_NAME").toString());
            rightButton.setTextChecked("Following");
            rightButton.setIconTextChecked(ArgusIconMap.getInstance().get("FOLLOWING_ICON_NAME").toString());
            leftButton.setEnabled(true);

            // For friends the follow button only shows a toast and is greyed out, and the left
            // button becomes the "Friend" remove action.
            if (user.isFriend()) {
                rightButton.setOnClickListener(showAlreadyFriendToast);
                rightButton.setIconColor(ContextCompat.getColor(this, R.color.user_details_button_disabled));
                rightButton.setTextColor(ContextCompat.getColor(this, R.color.user_details_button_disabled));
                setViewFriends(leftButton);
            } else {
                // For non-friends the follow button toggles following; its colour shows the
                // selected colour when already following and the active colour otherwise.
                rightButton.setOnClickListener(startRemoveFollowing);
                if (user.isFollowing()) {
                    rightButton.setIconColor(ContextCompat.getColor(this, R.color.user_details_button_selected));
                    rightButton.setTextColor(ContextCompat.getColor(this, R.color.user_details_button_selected));
                } else {
                    rightButton.setIconColor(ContextCompat.getColor(this, R.color.user_details_button_active));
                    rightButton.setTextColor(ContextCompat.getColor(this, R.color.user_details_button_active));
                }

                // An incoming request takes priority over an outgoing one; only when neither
                // exists does the left button offer "Add Friend".
                if (user.isIncomingFriendRequest()) {
                    setViewAcceptRequest(leftButton);
                } else if (user.isOutgoingFriendRequest()) {
                    setViewRevokeRequest(leftButton, user.getOutgoingFriendRequest());
                } else {
                    setViewAddFriend(leftButton);
                }
            }
        }
    }

    @Override
    public void onAPIRequestFailure(final APIRequest<User> request, APIException e) {
        try {
            if (!isFinishing()) {
                // The retry repeats the same user request with this activity as listener and also
                // asks the cursor for the next older timeline page.
                Runnable retry = () -> {
                        API.getInstance().asyncCallRequest(request, this);
                        if (timelineCursor != null) {
                        timelineCursor.loadOlder(null);
                        }
                    };
                // The resolver receives the failed request, the exception and the retry, and
                // chooses how the failure is presented.
                ExceptionHandlerResolver.resolveApiFailure(this, request, e, retry);
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "On API request failure throw exception!", t);
        }
    }

    private void setViewAddFriend(CenteredCustomFontViewWithText view) {
        // Unchecked state shows the "Add Friend" label and icon; clicks send a new friend request.
        leftButton.setOnClickListener(addFriend);
        view.setText("Add Friend");
        view.setIconText(ArgusIconMap.getInstance().get("ADD_FRIEND_ICON_NAME").toString());
        leftButton.setChecked(false);
    }

    private void setViewRevokeRequest(CenteredCustomFontViewWithText view, String incomingRequest) {
        // The outgoing request identifier is stored in the incomingRequest field, which
        // revokeRequest later reads.
        this.incomingRequest = incomingRequest;
        view.setOnClickListener(revokeRequest);
        view.setTextChecked("Revoke");
        view.setIconTextChecked(ArgusIconMap.getInstance().get("close").toString());
        // Checked state makes the button show its checked label, "Revoke", with the close icon.
        view.setChecked(true);
    }

    private void setViewAcceptRequest(CenteredCustomFontViewWithText view) {
        // Clicks accept the pending incoming request; the checked label reads "Accept".
        view.setOnClickListener(acceptFriend);
        view.setTextChecked("Accept");
        view.setIconTextChecked(ArgusIconMap.getInstance().get("add-activity").toString());
        view.setChecked(true);
    }

    private void setViewFriends(CenteredCustomFontViewWithText view) {
        // Clicks remove the friendship; the checked label reads "Friend".
        view.setOnClickListener(removeFriend);
        view.setTextChecked("Friend");
        view.setIconTextChecked(ArgusIconMap.getInstance().get("FRIENDS_ICON_NAME").toString());
        view.setChecked(true);
    }

    private void initCommunityButtons() {
        // Placeholder counts until setupUser writes the real numbers.
        friends.setText(createCommunityText("...", getString(R.string.common_friends)));
        following.setText(createCommunityText("...", getString(R.string.common_following)));
        followers.setText(createCommunityText("...", getString(R.string.common_followers)));

        // Each lambda reads thisUserId at click time, so after setupUser the server-reported id is
        // the one passed to the list screen.
        friends.setOnClickListener((view) -> UserPointerListActivity.start(view.getContext(), "friends", thisUserId, "Friends"));

        following.setOnClickListener((view) -> UserPointerListActivity.start(view.getContext(), "following", thisUserId, "Following"));

        followers.setOnClickListener((view) -> UserPointerListActivity.start(view.getContext(), "followers", thisUserId, "Followers"));
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The navigation icon and the title text both act as back.
        toolbar.setNavigationOnClickListener((view) -> onBackPressed());

        toolbarTextView.setOnClickListener((view) -> onBackPressed());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restores the toolbar fade for the grid's current scroll offset when the screen becomes
        // visible again.
        updateToolbarColorSet(collectionView.getScrollY());
    }

    private int getAvailableWidth() {
        int width = 0;
        if (collectionView != null) {
            // Falls back from laid-out width to measured width and then to the screen width; from
            // onCreate, before any layout, the screen width is the one used.
            width = collectionView.getWidth();
            if (width == 0) {
                width = collectionView.getMeasuredWidth();
            }
        }

        if (width == 0) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            width = displayMetrics.widthPixels;
        }
        return width;
    }

    private void initCollectionView(Bundle savedInstanceState) {
        try {
            // With no saved state a new cursor is built for thisUserId; with saved state the
            // parcelled cursor is reused.
            timelineCursor = savedInstanceState != null ?
                    savedInstanceState.<APITimelineCursor>getParcelable(INSTANCE_STATE_API_CURSOR_KEY) :
                    new APITimelineCursor(thisUserId);
        } catch (Throwable t) {
            // If unparcelling throws, a fresh cursor is built so the screen still opens, without
            // the previously loaded sections.
            Log.e(LOG_TAG, "Could not load adapter state from saved instance!", t);
            timelineCursor = new APITimelineCursor(thisUserId);
        }
        // Hexagon size derives from the width available here, which in onCreate is normally the
        // screen width.
        hexagonDimension = new HexagonDimension(getAvailableWidth());
        final EmptyHexagonFactory emptyHexagonFactory = new EmptyHexagonFactory(hexagonDimension, BACKGROUND_COLOR_TILE);
        collectionView.setLayout(new HexagonCollectionViewLayout(
                 true,
                hexagonDimension,
                emptyHexagonFactory
        ));
    }

    private void updateToolbarColorSet(int aScrollY) {
        // Negative scroll from overscroll is treated as zero, and alpha is capped at 1.
        float scroll = Math.max(aScrollY, 0);
        // For example, with the avatar top at 300 px a scroll of 150 gives alpha 0.5 and a scroll
        // of 600 gives 1.
        float percent = (scroll / avatarTopPositionInPixel);
        float alpha = Math.min(1f, percent);

        toolbarBackground.setAlpha(alpha);
        toolbarTextView.setAlpha(alpha);
        // Title and icon colour are blended between the settings toolbar text colour and white in
        // proportion to alpha.
        final int blendColors = ColorUtils.blendColors(ContextCompat.getColor(this, R.color.settings_activity_toolbar_text_color), Color.WHITE, alpha);
        ColorUtils.setToolbarTextAndIconColors(toolbar, blendColors);
    }

    private CharSequence createCommunityText(String count, String label) {
        // The count is drawn in black and the label in gray, joined by a space and using the
        // medium face.
        return TextUtils.createSpannable(
                count, Color.BLACK,
                label, ContextCompat.getColor(this, R.color.user_details_gray),
                1, " ", face);
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        mUserProfile = userProfile;
        // The adapter needs the signed-in profile, which is why building the grid waits for this
        // callback instead of running in onCreate.
        if (timelineAdapter == null) {
            timelineAdapter = new TimelineCollectionAdapter(mUserProfile, this, timelineCursor);
            timelineAdapter.setCheckInsFragmentsLoader(new APICheckInsFragmentLoader());
            timelineAdapter.buildAndRegisterItemViewFactoriesIntoCollectionView(
                    collectionView,
                    hexagonDimension,
                    BACKGROUND_COLOR_TILE
            );
            // Registers the factory whose id getItemViewFactoryId returns for the loading
            // placeholder section.
            collectionView.registerItemViewFactory(new LoadingItemViewFactory());
            collectionView.setAdapter(timelineAdapter);

            // Loads the first page only when the cursor holds no sections, so a restored cursor
            // with data is not reloaded.
            if (timelineCursor.getSectionsCount() == 0) {
                timelineCursor.loadOlder(null);
            }

            collectionViewOnScrollChangeListener = (aScrollView, aScrollX, aScrollY) -> {
                updateToolbarColorSet(aScrollY);
                // Negative top padding moves the header up by the scroll amount, so it appears to
                // scroll with the grid.
                root.setPadding(0, -aScrollY, 0, 0);
            };

            collectionView.setOnScrollChangeListener(collectionViewOnScrollChangeListener);
        }

    }

    /**
     * Adds a single placeholder section with one spinner cell while the cursor has no sections and
     * can still load older data, and requests older pages as cells at or past a threshold section
     * are filled.
     */
    private class TimelineCollectionAdapter extends TimelineCursorCollectionAdapter {

        public TimelineCollectionAdapter(UserProfile user, Context context, APITimelineCursor cursor) {
            super(user, context, cursor);
        }

        @Override
        public void onDataAdded(ObjectCursor<TimelineObject, ICheckIn> objectCursor, Collection<ICheckIn> newData) {
            // The load-more threshold is recomputed before delegating, so it matches the changed
            // data.
            mLoadMoreMinTriggerSection = countMinLoadMoreSectionIndex();
            super.onDataAdded(objectCursor, newData);
        }

        @Override
        public void onDataRemoved(ObjectCursor<TimelineObject, ICheckIn> objectCursor, Collection<ICheckIn> removedData) {
            // Removed data changes the section count too, so the threshold is recomputed here as
            // well.
            mLoadMoreMinTriggerSection = countMinLoadMoreSectionIndex();
            super.onDataRemoved(objectCursor, removedData);
        }

        /**
         * A section shows the loading indicator when older data can still be loaded and it is
         * the single placeholder used while no sections exist.
         */
        private boolean isLoadingIndicatorSection(int aSectionIndex) {
            APITimelineCursor cursor = (APITimelineCursor) mCursor;
            if (cursor != null) {
                int sectionsCount = cursor.getSectionsCount();
                return sectionsCount == 0 &&
                        cursor.canLoadOlder();
            } else {
                return false;
            }
        }

        @Override
        public int getSectionsCount() {
            APITimelineCursor cursor = (APITimelineCursor) mCursor;
            // Returns zero when the adapter's data is invalid, whatever the cursor holds.
            if (!isDataValid()) {
                return 0;
            }
            int parentSectionsCount = cursor.getSectionsCount();
            // For example, zero real sections with more to load give one placeholder section, zero
            // with nothing to load give an empty grid, and four real sections give four.
            if (parentSectionsCount == 0 && cursor.canLoadOlder()) {
                return 1;
            }
            return parentSectionsCount;
        }

        @Override
        public int getItemsCount(int aSectionIndex) {
            // The placeholder section holds exactly one item, the spinner; other sections report
            // the cursor's item count.
            return isDataValid() ?
                    (isLoadingIndicatorSection(aSectionIndex) ?
                            1 :
                            mCursor.getItemsCount(aSectionIndex)) :
                    0;
        }

        @Override
        public int getItemViewFactoryId(CollectionView aCollectionView, ItemPath aPath) {
            // Routes the placeholder cell to the loading factory and every other cell to the
            // parent's factories.
            return (isDataValid() && isLoadingIndicatorSection(aPath.getSection())) ?
                    R.id.progress_hexagon_view_factory :
                    super.getItemViewFactoryId(aCollectionView, aPath);
        }

        @Override
        public void fillView(CollectionView aCollectionView, View aView, ItemPath aPath) {
            // The spinner view needs no data binding.
            if (isDataValid() && isLoadingIndicatorSection(aPath.getSection())) {
                // no filling needed
            } else {
                // Each data cell opens the check-in details through mOnItemClickListener.
                aView.setOnClickListener(mOnItemClickListener);
                super.fillView(aCollectionView, aView, aPath);
                TimelineObject timelineObject = getTimelineObject(aPath);
                // A cell without a timeline object, or with a disabled one, is disabled and so
                // receives no clicks.
                aView.setEnabled(timelineObject != null && timelineObject.isEnabled());
                APITimelineCursor cursor = (APITimelineCursor) mCursor;
                // The in-progress check stops several cells filled in a row from each starting a
                // load of the same page.
                if (isDataValid() && cursor.canLoadOlder() &&
                        !cursor.isLoadOlderInProgress()) {
                    // For example, with a threshold of 8, filling a cell in section 8 or beyond
                    // requests the next older page.
                    if (aPath.getSection() >= mLoadMoreMinTriggerSection) {
                        cursor.loadOlder(null);
                    }
                }
            }

        }
    }

    /**
     * Builds the spinner cell used for the placeholder section; its id must match the one returned
     * by getItemViewFactoryId.
     */
    private final static class LoadingItemViewFactory implements CollectionItemViewFactory {

        @Override
        public int getId() {
            return R.id.progress_hexagon_view_factory;
        }

        @Override
        public View createCollectionItemView(CollectionView aCollectionView) {
            LayoutInflater inflater = (LayoutInflater)
                    aCollectionView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout params are set explicitly: full width, height
            // wrapping the content.
            View result = inflater.inflate(R.layout.collection_item_view_progress_hexagon, null, false);
            result.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            return result;
        }
    }

    /**
     * Sends a friend request
     */
    private View.OnClickListener addFriend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CenteredCustomFontViewWithText view = leftButton;
            // If the signed-in user still needs social setup, that screen opens instead and no
            // request is sent.
            if (SocialSettingsActivity.shouldShowSocialSetupActivity(mUserProfile)) {
                SocialSettingsActivity.start(v.getContext());
                return;
            }
            // The button stays disabled until the reload below reaches setupUser, which enables it
            // again.
            view.setEnabled(false);
            view.setText("Requesting");
            final FriendRequestPost friendRequestPost = new FriendRequestPost(thisUserId);
            API.getInstance().asyncCallRequest(friendRequestPost, new API.OnAPIAsyncResponse<FriendRequestResponse>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<FriendRequestResponse> request,
                                                FriendRequestResponse response) {
                    try {
                        // Either outcome reloads the user, so the buttons reflect what the server
                        // now holds.
                        startDownload();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "On API request success thrown exception!", t);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<FriendRequestResponse> request, APIException e) {
                    try {
                        startDownload();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "On API request failure thrown exception!", t);
                    }
                }
            });
        }
    };

    /**
     * Removes the friend
     */
    private View.OnClickListener removeFriend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CenteredCustomFontViewWithText view = leftButton;
            if (SocialSettingsActivity.shouldShowSocialSetupActivity(mUserProfile)) {
                // The checked state is flipped back before redirecting to social setup, and no
                // request is sent.
                view.toggle();
                SocialSettingsActivity.start(v.getContext());
                return;
            }
            // Disabled until the reload reaches setupUser.
            view.setEnabled(false);
            final FriendRemoveRequest friendRemoveRequest = new FriendRemoveRequest(thisUserId);
            API.getInstance().asyncCallRequest(friendRemoveRequest, new API.OnAPIAsyncResponse<Boolean>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
                    try {
                        // Reloading refreshes counts and buttons whether or not the removal
                        // succeeded.
                        startDownload();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "On API request success thrown exception!", t);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<Boolean> request, APIException e) {
                    try {
                        startDownload();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "On API request failure thrown exception!", t);
                    }
                }
            });
        }
    };

    private View.OnClickListener acceptFriend = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CenteredCustomFontViewWithText view = leftButton;
            if (SocialSettingsActivity.shouldShowSocialSetupActivity(mUserProfile)) {
                // As in removeFriend, the checked state is flipped before the social setup
                // redirect.
                view.toggle();
                SocialSettingsActivity.start(v.getContext());
                return;
            }
            view.setEnabled(false);
            // Sends an "accepted" decision keyed by this user's id.
            final FriendRequestDecisionRequest friendRemoveRequest = new FriendRequestDecisionRequest(thisUserId, "accepted");
            API.getInstance().asyncCallRequest(friendRemoveRequest, new API.OnAPIAsyncResponse<Boolean>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
                    try {
                        // Reload after success or failure lets setupUser rebuild the button for
                        // the new state.
                        startDownload();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "On API request success thrown exception!", t);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<Boolean> request, APIException e) {
                    try {
                        startDownload();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "On API request failure thrown exception!", t);
                    }
                }
            });
        }
    };


    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View itemView) {
            // Only cells whose timeline object carries check-ins react; taps with invalid data or
            // no check-ins do nothing.
            if (collectionView != null) {
                ItemPath p = collectionView.getItemPathOfView(itemView);
                List<ICheckIn> checkIns;
                if (timelineAdapter != null && timelineAdapter.isDataValid()) {
                    TimelineObject timelineObject = timelineAdapter.getTimelineObject(p);
                    checkIns = timelineObject != null ?
                            timelineObject.getAssociatedCheckIns() :
                            null;
                } else {
                    checkIns = null;
                }

                if (checkIns != null && !checkIns.isEmpty()) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // Any fragment tagged "checkInDetailsDialog" is queued for removal before the
                    // details are shown.
                    Fragment previous = fragmentManager.findFragmentByTag("checkInDetailsDialog");
                    if (previous != null) {
                        fragmentTransaction.remove(previous);
                    }

                    fragmentTransaction.addToBackStack(null);

                    // The list of check-ins behind the tapped cell is handed to
                    // CheckinDetailActivity.
                    CheckinDetailActivity.start(checkIns);
                }
            }
        }
    };

    /**
     * Identifier of the outgoing friend request, set by setViewRevokeRequest; it stays empty until
     * that runs.
     */
    private String incomingRequest = "";

    private View.OnClickListener revokeRequest = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the other friend actions, revoking skips the social setup check.
            leftButton.setEnabled(false);
            // Sends a "revoked" decision for the stored request identifier rather than for the
            // user id.
            final FriendRequestDecisionRequest friendRemoveRequest = new FriendRequestDecisionRequest(incomingRequest, "revoked");
            API.getInstance().asyncCallRequest(friendRemoveRequest, new API.OnAPIAsyncResponse<Boolean>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
                    try {
                        // Reload after either outcome so the left button returns to "Add Friend"
                        // or keeps "Revoke".
                        startDownload();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "On API request success thrown exception!", t);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<Boolean> request, APIException e) {
                    try {
                        startDownload();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "On API request failure thrown exception!", t);
                    }
                }
            });
        }
    };

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Retry for failed timeline loads; passing timelineLoadedListener means a further
            // failure prompts for retry again.
            if (timelineCursor != null) {
                timelineCursor.loadOlder(timelineLoadedListener);
            }
        }
    };

    View.OnClickListener showAlreadyFriendToast = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shown when the follow button is tapped while already friends; nothing happens before
            // the User has loaded.
            if (user != null) {
                ToastUtils.makeInfoToast(
                        v.getContext(),
                        getString(R.string.activity_user_detail_already_friends, user.getFirstName()),
                        Toast.LENGTH_LONG
                ).show();
            }
        }
    };

    View.OnClickListener startRemoveFollowing = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Redirects to social setup before any toggling, so the button state is untouched in
            // that case.
            if (SocialSettingsActivity.shouldShowSocialSetupActivity(mUserProfile)) {
                SocialSettingsActivity.start(v.getContext());
                return;
            }
            CenteredCustomFontViewWithText view = rightButton;
            // The toggle happens first and the new checked state picks the request: an unfollowed
            // user becomes checked and a start-follow request is sent, a followed user becomes
            // unchecked and a stop-follow request is sent.
            view.toggle();
            view.setEnabled(false);
            // Shows "Requesting" while the button is disabled; setupUser relabels it after the
            // reload.
            view.setText("Requesting");
            if (view.isChecked()) {
                final StartFollowRequest startFollowRequest = new StartFollowRequest(thisUserId);
                API.getInstance().asyncCallRequest(startFollowRequest, new API.OnAPIAsyncResponse<StartFollowResponse>() {

                    @Override
                    public void onAPIRequestSuccess(APIRequest<StartFollowResponse> request,
                                                    StartFollowResponse response) {
                        try {
                            // Reload after either outcome so a failed request puts the checked
                            // state back to match the server.
                            startDownload();
                        } catch (Throwable t) {
                            Log.w(LOG_TAG, "On API request success thrown exception!", t);
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<StartFollowResponse> request, APIException e) {
                        try {
                            startDownload();
                        } catch (Throwable t) {
                            Log.w(LOG_TAG, "On API request failure thrown exception!", t);
                        }
                    }
                });
            } else {
                final StopFollowRequest stopFollowRequest = new StopFollowRequest(thisUserId);
                API.getInstance().asyncCallRequest(stopFollowRequest, new API.OnAPIAsyncResponse<Boolean>() {

                    @Override
                    public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
                        try {
                            // As with starting, both outcomes reload the user to resync the
                            // button.
                            startDownload();
                        } catch (Throwable t) {
                            Log.w(LOG_TAG, "On API request success thrown exception!", t);
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<Boolean> request, APIException e) {
                        try {
                            startDownload();
                        } catch (Throwable t) {
                            Log.w(LOG_TAG, "On API request failure thrown exception!", t);
                        }
                    }
                });

            }
        }
    };

    private APITimelineCursor.OnTimelineLoadedListener timelineLoadedListener = new APITimelineCursor.OnTimelineLoadedListener() {
        @Override
        public void onTimelineLoadSuccess(APITimelineCursor aTimelineCursor) {

        }

        @Override
        public void onTimelineLoadFailure(APITimelineCursor aTimelineCursor, Throwable e) {
            // On failure, and only while the activity is not finishing, the resolver is given no
            // request or exception, just mRunnable to retry the load.
            if (!isFinishing()) {
                ExceptionHandlerResolver.resolveApiFailure(UserDetailsActivity.this, null, null,
                        mRunnable);
            }
        }
    };
}
