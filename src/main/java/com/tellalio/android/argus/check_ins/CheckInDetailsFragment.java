/*
 * Shows the detail screen for one group of check-ins, starting either from a parceled list of
 * check-ins or from type, id and owner metadata that leads to a fetch from the API. onCreate
 * resolves an activity definition and a fragments descriptor from the check-in type. The view
 * callbacks wire the toolbar, scroll view and share button, then add the descriptor's child
 * fragments to a scrollable and a non-scrollable container. A bound sync service force-syncs a
 * check-in that has no server id yet, and API callbacks load likes and comments, run the two-step
 * share flow and toggle likes before the server answers. The shared fields checkIns, checkInId,
 * commentsLoaded and commentsLoadingInProgress decide which toolbar flipper page shows and whether
 * sharing and social actions are possible.
 */
package com.tellalio.android.argus.check_ins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.Comment;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Like;
import com.tellalio.android.argus.api.model.MutableCheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.ShareGetMessageResponse;
import com.tellalio.android.argus.api.model.ShareResponse;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.CheckInRequest;
import com.tellalio.android.argus.api.request.CommentsAndLikesRequest;
import com.tellalio.android.argus.api.request.EndPointType;
import com.tellalio.android.argus.api.request.LikeRequest;
import com.tellalio.android.argus.api.request.ShareGetMessageRequest;
import com.tellalio.android.argus.api.request.ShareRequest;
import com.tellalio.android.argus.api.request.UnlikeRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.details.CompletionBodyWeightActivity;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.CheckInFragmentsDescriptor;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.DetailDescriptorResolver;
import com.tellalio.android.argus.check_ins.details.sections.fragments.CheckinDetailFragment;
import com.tellalio.android.argus.check_ins.details.sections.fragments.DevCheckinInfoDialogFragment;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.main_menu.ArgusIconMap;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.rate.KnowledgeBaseActivity;
import com.tellalio.android.argus.rate.SuggestionActivity;
import com.tellalio.android.argus.rate.TechnicalSupportPresenter;
import com.tellalio.android.argus.reports.ReportsActivity;
import com.tellalio.android.argus.settings.SocialSettingsActivity;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ShareIntentBuilder;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.CenteredCustomFontViewWithText;
import com.tellalio.android.argus.view.CustomScrollView;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.argus.view.FloatingActionButton;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.facebook.appevents.AppEventsLogger;

import hell.views.ExtendedViewFlipper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Fragment that contains check in details views.
 */
public class CheckInDetailsFragment extends Fragment implements API.OnAPIAsyncResponseWeak<CheckIn>,
        ICheckInChangedListener, TechnicalSupportPresenter.Screen, UserProfileRetriever.UserRetrieveListener {

    private static final String LOG_TAG =  CheckInDetailsFragment.class.getSimpleName();
    /**
     * These keys serve both as fragment argument keys and as saved-state keys: onSaveInstanceState
     * writes the same names, and onCreate reads whichever bundle is present with one code path.
     */
    public static final String ARGUMENT_CHECK_INS_KEY = "CHECK_INS";
    public static final String ARGUMENT_CHECK_IN_ID_KEY = "CHECK_IN_ID";
    public static final String ARGUMENT_CHECK_IN_TYPE_KEY = "TYPE";
    public static final String ARGUMENT_CHECK_IN_SUBTYPE_KEY = "SUBTYPE";
    public static final String ARGUMENT_CHECK_IN_USER_ID_KEY = "USER_ID";
    public static final String ARGUMENT_IHR_MEASUREMENT_SETUP = "IHR_SETUP";
    /**
     * Preference file and boolean key written only by the toolbar Next button in measurement-setup
     * mode, where the key is set to true before MainActivity starts.
     */
    public static final String PREF = "IHR_Preferences";
    public static final String PREF_ONBOARDING = "mOnBoarding";

    /**
     * Pattern for the screenshot file name; the name has one-second resolution, so two captures in
     * the same second map to the same file.
     */
    private static final String DATE_PATTERN = "yyyyMMdd_HHmmss";

    /**
     * Delay after which a disabled share button gets unlocked again.
     */
    private static final int SHARE_BUTTON_AUTO_UNLOCK_DELAY = 1000;
    private static final int WAIT_SCREEN_SHOW_DELAY = 1000;
    /**
     * Request code for the share chooser; onActivityResult matches it to unlock the share button
     * once the chooser returns.
     */
    private static final int SHARE_INTENT_CHOOSER_REQUEST_CODE = 1337;
    /**
     * Index of a ViewFlipper child for buttons with progress indicator.
     */
    private static final int TOOLBAR_MENU_FLIPPER_PAGE_PROGRESS = 0;
    /**
     * Index of a ViewFlipper child for buttons with comments and likes (social information).
     */
    private static final int TOOLBAR_MENU_FLIPPER_PAGE_SOCIAL = 1;

    /**
     * Index of a ViewFlipper child for the force sync button.
     */
    private static final int TOOLBAR_MENU_FLIPPER_PAGE_FORCE_SYNC = 2;

    /**
     * Index of a ViewFlipper child for render offline mode if downloading comments has failed.
     */
    private static final int TOOLBAR_MENU_FLIPPER_PAGE_DOWNLOAD_COMMENTS = 3;


    /**
     * Progress dialog shown while a force sync runs; it is created only for check-ins whose type
     * is not heartrate, and the sync listener dismisses it.
     */
    private ProgressDialog ringProgressDialog = null;

    /**
     * The oldest check-in of the list becomes the primary check-in in onCreate and supplies type,
     * subtype, id and owner.
     */
    public static CheckInDetailsFragment newInstance(ArrayList<ICheckIn> checkIns) {
        CheckInDetailsFragment checkInDetailsFragment = new CheckInDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(ARGUMENT_CHECK_INS_KEY, checkIns);
        checkInDetailsFragment.setArguments(bundle);
        return checkInDetailsFragment;
    }

    /**
     * Same as the list factory, plus a setup marker; any non-empty marker switches the screen into
     * measurement-setup mode with a Next button and no share button.
     */
    public static CheckInDetailsFragment newInstance(ArrayList<ICheckIn> checkIns, String measurementIHR) {
        CheckInDetailsFragment checkInDetailsFragment = new CheckInDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(ARGUMENT_CHECK_INS_KEY, checkIns);
        bundle.putString(ARGUMENT_IHR_MEASUREMENT_SETUP, measurementIHR);

        checkInDetailsFragment.setArguments(bundle);
        return checkInDetailsFragment;

    }

    /**
     * Builds from metadata only; onViewCreated then fetches the check-in by id through
     * CheckInRequest, and this fragment handles the response.
     */
    public static CheckInDetailsFragment newInstanceFrom(String checkInType, String checkInSubtype, String checkInId, String checkInUserId, String measurementIHR) {
        CheckInDetailsFragment checkInDetailsFragment = new CheckInDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_CHECK_IN_TYPE_KEY, checkInType);
        bundle.putString(ARGUMENT_CHECK_IN_SUBTYPE_KEY, checkInSubtype);
        bundle.putString(ARGUMENT_CHECK_IN_USER_ID_KEY, checkInUserId);
        bundle.putString(ARGUMENT_CHECK_IN_ID_KEY, checkInId);
        bundle.putString(ARGUMENT_IHR_MEASUREMENT_SETUP, measurementIHR);
        checkInDetailsFragment.setArguments(bundle);
        return checkInDetailsFragment;
    }

    /**
     * Metadata without an id; checkInId stays null after onCreate, so comments, sharing and the
     * fetch by id are all unavailable.
     */
    public static CheckInDetailsFragment newInstanceFrom(String checkInType, String checkInSubtype, String checkInUserId, String measurementIHR) {
        CheckInDetailsFragment checkInDetailsFragment = new CheckInDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENT_CHECK_IN_TYPE_KEY, checkInType);
        bundle.putString(ARGUMENT_CHECK_IN_SUBTYPE_KEY, checkInSubtype);
        bundle.putString(ARGUMENT_CHECK_IN_USER_ID_KEY, checkInUserId);
        bundle.putString(ARGUMENT_IHR_MEASUREMENT_SETUP, measurementIHR);

        checkInDetailsFragment.setArguments(bundle);
        return checkInDetailsFragment;
    }

    /**
     * Main-looper handler used for the delayed share-button unlock; the API callbacks clear all
     * its pending callbacks, which also cancels a scheduled unlock.
     */
    private Handler handler;
    /**
     * Working list of check-ins; its oldest element is the primary one. It is replaced by a
     * one-element list after a fetch by id and is changed in place by the add, update and remove
     * callbacks.
     */
    private ArrayList<ICheckIn> checkIns;
    /**
     * Server id of the primary check-in; null means it is not synced yet, which gates comment
     * loading, sharing and the toolbar page choice.
     */
    private String checkInId;

    private String checkInUserId;
    private String checkInType;
    private String checkInSubtype;
    /**
     * Non-null, non-empty value means measurement-setup mode; null or empty means the normal
     * detail screen.
     */
    private String isIHRMeasurementSetUpCalled;
    private FillingView toolbar;
    private View toolbarShadow;
    private ExtendedViewFlipper toolbarMenuFlipper; // It can be either social info provider or progress indicator
    private CenteredCustomFontViewWithText comments;  // Open social info screen
    private CenteredCustomFontViewWithText likes;
    private CenteredCustomFontView forceSyncCheckIn; //Show forceSync button
    private CenteredCustomFontView retyDownloadComments; //Retry downloading comments
    /**
     * Set to true by the first successful likes-and-comments response and not reset in this class;
     * it chooses between the social page and the retry page.
     */
    private boolean commentsLoaded;
    private TextView toolbarTextView;
    private TextView toolbarTextTitle;
    private UserProfile mUserProfile;



    /**
     * Resolved in onCreate from the definition's layout name; it owns the child detail fragments
     * and answers layout questions such as social availability, share button position, root color
     * and scrolling.
     */
    @NonNull
    private CheckInFragmentsDescriptor mCheckInFragmentsDescriptor;

    private TextView toolbarNextBtn;
    private RelativeLayout scrollViewRoot;
    private CustomScrollView scrollView;
    private SharedPreferences prefs;
    private FrameLayout notScrollableContainer;
    private View notScrollableShadowTop;
    private View notScrollableShadowBottom;
    private LinearLayout scrollableFragmentsContainer;
    private LinearLayout notScrollableFragmentsContainer;
    private ViewGroup bottomContainer;
    private FrameLayout root;

    /**
     * Null when the provider has no definition for the type and subtype; then a default layout
     * name is used and addFragmentsIntoContainer adds nothing.
     */
    @Nullable
    private ActivityDefinition activityDefinition = null;

    private FloatingActionButton shareButton;
    /**
     * Second step of the share flow: receives the message text for a short link, then opens the
     * system chooser with text and screenshot.
     */
    private API.OnAPIAsyncResponse<ShareGetMessageResponse> shareMessageRequest = new API.OnAPIAsyncResponse<ShareGetMessageResponse>() {
        /**
         * All processing of successfully obtained API response.
         */
        @Override
        public void onAPIRequestSuccess(APIRequest<ShareGetMessageResponse> request, ShareGetMessageResponse response) {
            try {
                // The instanceof check is needed because the short link is read back from the
                // concrete request type; the attached check avoids touching UI or starting
                // activities after detach.
                if (request instanceof ShareGetMessageRequest && ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                    dismissDialog(false);
                    ShareGetMessageRequest shareGetMessageRequest = (ShareGetMessageRequest) request;
                    // For a response message "Nice run" and short link "L", the shared text
                    // becomes "Nice run", a blank line, then "L".
                    String message = response.getMessage() + "\n\n" + shareGetMessageRequest.getShortLink();

                    // The chooser is started for a result so onActivityResult can re-enable the
                    // share button when the user returns.
                    Intent shareIntent =
                            Intent.createChooser(buildSharingIntent(message), getString(R.string.sharing_share_via_caption));
                    startActivityForResult(shareIntent, SHARE_INTENT_CHOOSER_REQUEST_CODE);
                }
            } catch (Throwable throwable) {
                // Any failure while building or starting the share intent re-enables the button at
                // once instead of waiting for the timed unlock.
                setShareButtonEnabled(true);
                Log.w(LOG_TAG, "Error occurred while handling a successfully retrieved share message", throwable);
            }
        }

        /**
         * Behavior in case of API request failure.
         */
        @Override
        public void onAPIRequestFailure(APIRequest<ShareGetMessageResponse> request, APIException e) {
            Log.w(LOG_TAG, "Error occurred while attempting to fetch a share message from the API", e);
            setShareButtonEnabled(true);
            // No retry runnable is passed, so the failure handler gets no way to repeat the
            // request from here.
            ExceptionHandlerResolver.resolveApiFailure(CheckInDetailsFragment.this.getActivity(), request, e, null);

            // Dismissal errors are logged and swallowed so the failure callback itself does not
            // throw.
            try {
                dismissDialog(false);
            } catch (Throwable throwable) {
                Log.w(LOG_TAG, "Error occurred when attempting to dismiss a dialog after a failed API request for a share message", throwable);
            }
        }
    };
    /**
     * First step of the share flow: the share request returns a short link, which is passed on to
     * a ShareGetMessageRequest for the text.
     */
    private API.OnAPIAsyncResponse<ShareResponse> shareRequestCallback = new API.OnAPIAsyncResponse<ShareResponse>() {
        /**
         * All processing of successfully obtained API response.
         */
        @Override
        public void onAPIRequestSuccess(APIRequest<ShareResponse> request, ShareResponse response) {
            try {
                if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                    // The chained request reuses checkInId; its result arrives in
                    // shareMessageRequest.
                    API.getInstance().asyncCallRequest(new ShareGetMessageRequest(checkInId, response.getShortLink()), shareMessageRequest);
                }
            } catch (Throwable throwable) {
                setShareButtonEnabled(true);
                Log.w(LOG_TAG, "Error occurred while attempting to obtain a share message from the API", throwable);
            }
        }

        /**
         * Behavior in case of API request failure.
         */
        @Override
        public void onAPIRequestFailure(APIRequest<ShareResponse> request, APIException e) {
            Log.w(LOG_TAG, "API error occurred while attempting to share a checkin", e);
            setShareButtonEnabled(true);
            ExceptionHandlerResolver.resolveApiFailure(CheckInDetailsFragment.this.getActivity(), request, e, null);

            try {
                dismissDialog(false);
            } catch (Throwable throwable) {
                Log.w(LOG_TAG, "Error occurred when dismissing the dialog following a failed API call", throwable);
            }
        }
    };
    /**
     * Pair layout: first holds the likes and second holds the comments, so the counts below read
     * first for likes and second for comments.
     */
    private API.OnAPIAsyncResponse<Pair<List<Like>, List<Comment>>> commentsAndLikesResponseCallback =
            new API.OnAPIAsyncResponse<Pair<List<Like>, List<Comment>>>() {


                /**
                 * Behavior in case of successful API request.
                 */
                @Override
                public void onAPIRequestSuccess(APIRequest<Pair<List<Like>, List<Comment>>> request, Pair<List<Like>, List<Comment>> response) {
                    try {
                        // root is non-null only after onCreateView, so a response that arrives
                        // earlier or after detach changes nothing.
                        if (root != null && ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                            commentsLoaded = true;
                            commentsLoadingInProgress = false;
                            // Both flags are set before this call so the flipper moves from
                            // progress or retry to the social page.
                            handleToolbarMenuState(true);
                            comments.setText(String.valueOf(response.second.size()));
                            // Checked and unchecked texts both get the count, so the displayed
                            // number is right whichever state the heart ends up in.
                            likes.setTextChecked(String.valueOf(response.first.size()));
                            likes.setText(String.valueOf(response.first.size()));
                            final Session likesSession = SessionController.getDefaultSession();
                            // The filled heart depends on the signed-in user's id; without a
                            // session or user id the likes view is hidden.
                            if (likesSession != null && likesSession.getUserId() != null) {
                                boolean isLiked = false;
                                for (Like like : response.first) {
                                    // The heart is filled when a like comes from the signed-in
                                    // user.
                                    if (like.getFrom().getId().equalsIgnoreCase(likesSession.getUserId())) {
                                        isLiked = true;
                                        break;
                                    }
                                }
                                likes.setChecked(isLiked);
                                // For consumedcalories check-ins this path does not make the likes
                                // view visible.
                                if (!checkInType.equalsIgnoreCase("consumedcalories")) {
                                    if (likes.getVisibility() != View.VISIBLE) {
                                        likes.setVisibility(View.VISIBLE);
                                    }
                                }

                            } else {
                                if (likes.getVisibility() != View.GONE) {
                                    likes.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        Log.w(LOG_TAG, "Error occurred while processing a successfully obtained list of likes and comments, and/or updating the UI with it", throwable);
                    }
                }

                /**
                 * Behavior in case of API request failure.
                 */
                @Override
                public void onAPIRequestFailure(final APIRequest<Pair<List<Like>, List<Comment>>> request, APIException e) {
                    Log.w(LOG_TAG, "Error occurred while attempting to fetch likes and comments from the API", e);

                    try {
                        if (root != null && !ContextUtils.isDetachedOrAttachedToFinishing(CheckInDetailsFragment.this)) {
                            // An error is shown only if nothing was loaded yet and the check-in
                            // belongs to another user; for own check-ins the failure only shows
                            // the retry page.
                            if (!commentsLoaded && !checkInUserId.equals(SessionController.getDefaultSession().getUserId())) {
                                ExceptionHandlerResolver.resolveApiFailure(CheckInDetailsFragment.this.getActivity(), request, e, null);
                            }
                            // Clearing the flag lets handleToolbarMenuState pick the retry page
                            // when nothing was loaded, or keep the social page from an earlier
                            // success.
                            commentsLoadingInProgress = false;
                            handleToolbarMenuState(true);
                        }
                    } catch (Throwable throwable) {
                        Log.w(LOG_TAG, "Error occurred following a failed attempt to fetch a list of likes and comments from the API", throwable);
                    }
                }
            };

    /**
     * True from loadCommentsIfPossible until either callback; the progress page shows only while
     * this is true and commentsLoaded is still false.
     */
    private boolean commentsLoadingInProgress; //If comments downloading is in progress.
    /**
     * Set when a force sync is asked for before the service binder exists; onServiceConnected
     * consumes it once and clears it.
     */
    private boolean forceSyncWhenConnectedToSyncService;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; forceOldestCheckInSync
     * checks it to decide whether to defer.
     */
    private CheckInsSyncServiceBinder mSyncServiceBinder;
    /**
     * Set in onAttach and nulled in onDetach; the connection callbacks check it so late service
     * events after detach do nothing.
     */
    private ServiceConnection mServiceConnection;
    private TechnicalSupportPresenter mTechnicalSupportPresenter;
    /**
     * Share-preparation progress dialog created by refresh and dismissed by either share callback.
     */
    private ProgressDialog dialog;

    /**
     * Posted by setShareButtonEnabled(false) so a disabled share button comes back after the delay
     * even if no callback does it.
     */
    private Runnable unlockShareButton = new Runnable() {
        @Override
        public void run() {
            setShareButtonEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Handler bound to the main looper, so the delayed unlock runs on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        mEventsLogger = AppEventsLogger.newLogger(getActivity());
        Bundle arguments;

        // A saved state holds either the check-in list or the id metadata written by
        // onSaveInstanceState, so it is read exactly like the original arguments.
        if (savedInstanceState != null) {
            arguments = savedInstanceState;

        } else {
            arguments = getArguments();

        }
        if(arguments.containsKey(ARGUMENT_IHR_MEASUREMENT_SETUP)) {
            isIHRMeasurementSetUpCalled = arguments.getString(ARGUMENT_IHR_MEASUREMENT_SETUP);
        }

        // Get info regarding provided check-ins, if any:
        if (arguments.containsKey(ARGUMENT_CHECK_INS_KEY)) {
            checkIns = arguments.getParcelableArrayList(ARGUMENT_CHECK_INS_KEY);
            // An empty or missing list leaves type, id and owner null, which sends the code into
            // the invalid-data branch below.
            if (checkIns != null && checkIns.size() > 0) {
                // Oldest check-in is the primary one for the whole screen; the assertion stops
                // here if a non-empty list yields none.
                ICheckIn oldest = APIObjectUtils.getOldestCheckIn(checkIns);
                Assert.assertNotNull(oldest);
                checkInType = oldest.getType();
                checkInSubtype = oldest.getSubtype();
                checkInId = oldest.getId();
                checkInUserId = oldest.getUserId();
            }
        } else {
            // With or without an id, owner, type and subtype are read from the same keys; only
            // checkInId differs between the branches.
            checkInId = arguments.getString(ARGUMENT_CHECK_IN_ID_KEY);
            if (checkInId != null) {
                checkInUserId = arguments.getString(ARGUMENT_CHECK_IN_USER_ID_KEY);
                checkInType = arguments.getString(ARGUMENT_CHECK_IN_TYPE_KEY);
                checkInSubtype = arguments.getString(ARGUMENT_CHECK_IN_SUBTYPE_KEY);
            } else {
                checkInUserId = arguments.getString(ARGUMENT_CHECK_IN_USER_ID_KEY);
                checkInType = arguments.getString(ARGUMENT_CHECK_IN_TYPE_KEY);
                checkInSubtype = arguments.getString(ARGUMENT_CHECK_IN_SUBTYPE_KEY);
            }

        }

        // Without a type no definition or descriptor can be resolved, so the error is logged with
        // the arguments and the host activity is finished.
        if (checkInType == null) {
            String message = "CheckInDetailsFragment has been initialized with invalid data!";
            String problemDetails = "NOT NULLS: checkInType: " + checkInType;
            Log.e(LOG_TAG, message + "\n" + arguments + "\n" + problemDetails, new RuntimeException(message));
            getActivity().finish();
        } else {
            mTechnicalSupportPresenter = new TechnicalSupportPresenter();
            activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(checkInType, checkInSubtype);
            // When no definition exists, a fixed default layout name is handed to the descriptor
            // resolver.
            String detailsLayout = activityDefinition == null ? "AZAggSportCheckIn" : activityDefinition.getDetailsLayout();
            DetailDescriptorResolver descriptorResolver = new DetailDescriptorResolver();
            mCheckInFragmentsDescriptor = descriptorResolver.get(detailsLayout);
        }
    }


    /**
     * Saves the full list when one exists so a restore needs no network fetch; otherwise saves
     * only metadata so onViewCreated fetches by id again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (checkIns == null || checkIns.isEmpty()) {
            outState.putString(ARGUMENT_CHECK_IN_ID_KEY, checkInId);
            outState.putString(ARGUMENT_CHECK_IN_TYPE_KEY, checkInType);
            outState.putString(ARGUMENT_CHECK_IN_SUBTYPE_KEY, checkInSubtype);
            outState.putString(ARGUMENT_CHECK_IN_USER_ID_KEY, checkInUserId);
        } else {
            outState.putParcelableArrayList(ARGUMENT_CHECK_INS_KEY, checkIns);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view is looked up once here; setUpGenerateInsightReportButton needs root, the
        // toolbar views, scrollView and shareButton assigned before it runs.
        root = (FrameLayout) inflater.inflate(R.layout.fragment_check_in_details, container, false);
        toolbar = (FillingView) root.findViewById(R.id.main_menu_toolbars);

        toolbarMenuFlipper = (ExtendedViewFlipper) toolbar.findViewById(R.id.view_animator_toolbar_buttons);
        comments = (CenteredCustomFontViewWithText) toolbar.findViewById(R.id.fragment_check_in_details_comment);
        likes = (CenteredCustomFontViewWithText) toolbar.findViewById(R.id.fragment_check_in_details_likes);
        forceSyncCheckIn = (CenteredCustomFontView) toolbar.findViewById(R.id.fragment_check_in_details_force_sync);
        retyDownloadComments = (CenteredCustomFontView) toolbar.findViewById(R.id.fragment_check_in_details_retry_download_comments);

        toolbarShadow = root.findViewById(R.id.user_details_toolbar_background);
        toolbarTextView = (TextView) toolbar.findViewById(R.id.activity_with_fragment_toolbar_textview);
        toolbarTextTitle = (TextView) toolbar.findViewById(R.id.activity_with_fragment_toolbar_texttitle);
        toolbarNextBtn = (TextView) toolbar.findViewById(R.id.activity_with_fragment_toolbar_nextbtn);
        scrollView = (CustomScrollView) root.findViewById(R.id.fragment_check_in_details_scroll_view);
        scrollViewRoot = (RelativeLayout) root.findViewById(R.id.relative_layout_scroll_view_root);
        notScrollableContainer = (FrameLayout) root.findViewById(R.id.container_check_in_details_not_scrollable);
        notScrollableShadowTop = root.findViewById(R.id.view_check_in_details_not_scrollable_top_shadow);
        notScrollableShadowBottom = root.findViewById(R.id.view_check_in_details_not_scrollable_bottom_shadow);
        scrollableFragmentsContainer = (LinearLayout) root.findViewById(R.id.linear_layout_check_in_details_scrollable_fragments);
        notScrollableFragmentsContainer = (LinearLayout) root.findViewById(R.id.linear_layout_check_in_details_not_scrollable_fragments);
        shareButton = (FloatingActionButton) root.findViewById(R.id.activity_main_fab_static);
        bottomContainer = (ViewGroup) root.findViewById(R.id.bottom_container);
        setUpGenerateInsightReportButton();
        return root;
    }

    /**
     * Decides whether the insight report button shows and configures the toolbar for
     * measurement-setup mode; with no check-in list, as in the fetch-by-id case, it returns early
     * and leaves the button as laid out.
     */
    private void setUpGenerateInsightReportButton() {
        ICheckIn oldestCheckIn = APIObjectUtils.getOldestCheckIn(checkIns);
        toolbarTextTitle.setVisibility(View.GONE);
        if (oldestCheckIn == null) {
            return;
        }
        ActivityDefinitionsProvider definitionsProvider = ActivityDefinitionsProvider.getInstance();
        ActivityDefinition definition = definitionsProvider.getActivityForType(oldestCheckIn.getType(),
                oldestCheckIn.getSubtype());
        boolean hasInsightReports = definition != null && definition.providesInsightReports();
        Button generateReportButton = (Button) root.findViewById(R.id.generate_report);
        if (checkInType.equalsIgnoreCase("heartrate")) {
            if (!PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
                HashMap<String, Object> premiumTabUIResources = AZB.Get4thTab();
                if (premiumTabUIResources != null) {
                    if (premiumTabUIResources.containsKey("btnMsg")) {
                        generateReportButton.setText(premiumTabUIResources.get("btnMsg").toString());
                    }
                } else {
                    generateReportButton.setText(getString(R.string.generate_monthly_report));
                }
            }
            generateReportButton.setText(getString(R.string.generate_monthly_report));
        }
        if (generateReportButton == null) {
            Log.e(LOG_TAG, "No \"generate insight report\" button detected in the layout - feature not accessible!");
        } else {


            // Setup mode: back arrow, white heart-rate title, a Next button and no share button.
            if (isIHRMeasurementSetUpCalled != null && isIHRMeasurementSetUpCalled.length() > 0) {
                initBackArrow();
                prefs = getActivity().getSharedPreferences(PREF, Context.MODE_PRIVATE);
                toolbarTextView.setVisibility(View.VISIBLE);
                toolbarTextView.setText(getString(R.string.heart_rate_text));
                toolbarTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                toolbarNextBtn.setVisibility(View.VISIBLE);
                toolbarNextBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                shareButton.setVisibility(View.GONE);
                // Next marks onboarding as done with apply, opens MainActivity and finishes the
                // current activity.
                toolbarNextBtn.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    prefs.edit().putBoolean(PREF_ONBOARDING, true).apply();
                    startActivity(intent);
                    getActivity().finish();
                });
            } else
                toolbarTextTitle.setVisibility(View.GONE);
            // The button shows only when the oldest check-in's definition provides insight
            // reports; a null listener removes any click handling otherwise.
            generateReportButton.setVisibility(hasInsightReports ? View.VISIBLE : View.GONE);
            generateReportButton.setOnClickListener(hasInsightReports ?
                    v -> goToInsightReports(definition.getType(), oldestCheckIn.getTimeStamp())
                    : null);
            if (hasInsightReports) {
                // Posted so the button has been measured; its height becomes the scroll view's
                // bottom margin, for example a 144 px button gives a 144 px margin so the last
                // content is not hidden under it.
                generateReportButton.post(() -> {
                    ViewGroup.MarginLayoutParams marginLayoutParams =
                            (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();

                    marginLayoutParams.bottomMargin = generateReportButton.getHeight();
                    scrollView.setLayoutParams(marginLayoutParams);
                });
            }
        }
    }

    /**
     * Event logger created in onCreate; used only when a non-premium user taps the report button.
     */
    private AppEventsLogger mEventsLogger;

    /**
     * Premium users open the reports screen for the report id and timestamp; others log a
     * premium-selection event and go to the purchase screen.
     */
    private void goToInsightReports(String insightReportId, long dateTime) {
        if (PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
            ReportsActivity.start(getContext(), insightReportId, dateTime);
        } else {
            Bundle params = new Bundle();
            params.putString(MainViewGroupNew.SCREEN, "Checkin Details Screen");
            params.putString(MainViewGroupNew.PREMIUM_SELECTED, "true");
            // The id "sleepreport", compared case-insensitively, is labelled as the sleep report;
            // every other id is labelled as the heart report.
            if (insightReportId.equalsIgnoreCase("sleepreport"))
                params.putString(MainViewGroupNew.SELECTION_SCREEN, "Sleep Insight Report");
            else
                params.putString(MainViewGroupNew.SELECTION_SCREEN, "Heart Insight Report");

            mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT, params);
            PremiumPurchaseActivity.start(getContext());
        }

    }

    /**
     * Order matters: views are initialised first, then the toolbar state is set without animation,
     * then data is loaded, and finally a layout listener applies the measurement-dependent styling
     * once.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeViews();

        // Either check-ins array list has been provided as fragment argument...
        handleToolbarMenuState(false);
        // A check-in that exists only locally, without a server id, is force-synced when a session
        // exists; if the service is not bound yet, the sync is deferred until connection.
        if (checkIns != null && !checkIns.isEmpty()) {
            Session session = SessionController.getDefaultSession();
            if (session != null) {
                ICheckIn oldestCheckIn = APIObjectUtils.getOldestCheckIn(checkIns);
                if (oldestCheckIn != null && oldestCheckIn.getId() == null) {
                    forceOldestCheckInSync(null);
                }
            }

            addFragmentsIntoContainer(checkIns); // ...so load and display them here
        } else if (checkInId != null) { //...or checkinId, arguments contains only checkin metadata.
            // This fragment is the callback, so the result arrives in onAPIRequestSuccess or
            // onAPIRequestFailure below.
            API.getInstance().asyncCallRequest(new CheckInRequest.Builder(checkInId).build(), this);
        } else {
            String message = "CheckInDetailsFragment has been initialized with invalid data!";
            Log.e(LOG_TAG, message, new RuntimeException(message));
            getActivity().finish();
        }
        handleNotScrollableShadowsVisibility();
        // afterLayout needs measured heights, so it runs on a global layout pass; the listener is
        // removed only on Jelly Bean and newer, so older versions call it on every layout pass.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                afterLayout();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }

    /**
     * In setup mode the back arrow comes from setUpGenerateInsightReportButton, and the social
     * toolbar and overflow menu are skipped.
     */
    private void initializeViews() {
        if (isIHRMeasurementSetUpCalled == null || isIHRMeasurementSetUpCalled.length() < 1) {
            initBackArrow();
            initToolbarMenu();
            initSettings();
        }
        initScrollView();
        initToolbarTextView();
        initFab();
    }


    /**
     * Applies theme, colors and title, then sets the scroll-driven alpha and scale values for the
     * unscrolled position using the now-measured toolbar and header heights; the result is always
     * true.
     */
    private boolean afterLayout() {
        boolean hasNonScrollableFragments = mCheckInFragmentsDescriptor.hasNonScrollableFragments();
        int notScrollableHeight = notScrollableContainer.getHeight();
        handleNotScrollableShadowsVisibility();
        initColorTheme(activityDefinition);
        changeColors(!hasNonScrollableFragments);
        initActivityName(activityDefinition);
        handleScrollOnFAB(toolbar.getHeight(), notScrollableHeight);
        // When no non-scrollable fragments exist, the fragment start is treated as zero for the
        // title and shadow.
        handleScrollOnToolbarTextView(toolbar.getHeight(), hasNonScrollableFragments ? notScrollableHeight : 0);
        handleScrollOnShadow(toolbar.getHeight(), hasNonScrollableFragments ? notScrollableHeight : 0);
        return true;
    }


    /**
     * Sets up back arrow on activity toolbar.
     */
    private void initBackArrow() {
        // The attached check keeps onBackPressed from being called on a missing or finishing
        // activity.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                    getActivity().onBackPressed();
                }
            }
        });
    }


    /**
     * Initializes toolbar menu with social info.
     */
    private void initToolbarMenu() {
        // The descriptor can turn social features off, which hides both counters; the rest still
        // gets initialised.
        if (!mCheckInFragmentsDescriptor.isSocialAvailable()) {
            comments.setVisibility(View.GONE);
            likes.setVisibility(View.GONE);
        }
        // The likes view becomes clickable only in onRetrieved, so likes cannot be toggled before
        // the profile arrives.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);

        userProfileRetriever.retrieveCurrentProfile();
        // Counters start at zero and unchecked until the likes-and-comments response fills them.
        comments.setText("0");
        comments.setIconText(ArgusIconMap.getInstance().get("COMMENTS").toString());
        comments.setChecked(false);
        likes.setText("0");
        likes.setIconText(ArgusIconMap.getInstance().get("HEART").toString());
        likes.setChecked(false);
        likes.setIconTextChecked(ArgusIconMap.getInstance().get("HEART_FILLED").toString());
        likes.setIconText(ArgusIconMap.getInstance().get("HEART").toString());
        comments.setOnClickListener(openLikesAndComments);

        //Add onClickListener
        forceSyncCheckIn.setOnClickListener(onForceSyncActionClickListener);
        retyDownloadComments.setOnClickListener(onRetryDownloadCommentsActionClickListener);
    }


    /**
     * Chooses the toolbar flipper page. With a session and a known id: loading and not yet loaded
     * shows progress, not loaded shows retry, loaded shows social. A session with an unsynced
     * check-in shows the force-sync page, and no session hides the flipper.
     */
    private void handleToolbarMenuState(boolean animated) {
        if (checkIns != null && !checkIns.isEmpty()) {
            ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(checkIns);
            Assert.assertNotNull("Oldest check-in cannot be null at this point!", checkIn);

            // if user is logged in show either progress, error scr. or user comments and likes
            Session session = SessionController.getDefaultSession();
            // This branch covers a provided list; the later branch covers the case where only an
            // id is known before the fetch completes.
            if (checkIn.getId() != null && session != null) {
                if (toolbarMenuFlipper.getVisibility() != View.VISIBLE) {
                    toolbarMenuFlipper.setVisibility(View.VISIBLE);
                }
                if (commentsLoadingInProgress && !commentsLoaded) {
                    toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_PROGRESS, animated);
                } else if (!commentsLoaded) {
                    toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_DOWNLOAD_COMMENTS, animated);
                } else {
                    toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_SOCIAL, animated);
                }
            } else if (checkIn.getId() == null && session != null) { // check-in not synced with the server yet (it has no id)
                if (toolbarMenuFlipper.getVisibility() != View.VISIBLE) {
                    toolbarMenuFlipper.setVisibility(View.VISIBLE);
                }
                toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_FORCE_SYNC, animated);
            } else { // if user is not logged in
                if (toolbarMenuFlipper.getVisibility() != View.GONE) {
                    toolbarMenuFlipper.setVisibility(View.GONE);
                }
            }
        } else if (checkInId != null) { // only the check-in id is known

            Session session = SessionController.getDefaultSession();
            if (session != null) {
                if (toolbarMenuFlipper.getVisibility() != View.VISIBLE) {
                    toolbarMenuFlipper.setVisibility(View.VISIBLE);
                }
                if (commentsLoadingInProgress && !commentsLoaded) {
                    toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_PROGRESS, animated);
                } else if (!commentsLoaded) {
                    toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_DOWNLOAD_COMMENTS, animated);
                } else {
                    toolbarMenuFlipper.setDisplayedChild(TOOLBAR_MENU_FLIPPER_PAGE_SOCIAL, animated);
                }
            } else { // if user is not logged in
                if (toolbarMenuFlipper.getVisibility() != View.GONE) {
                    toolbarMenuFlipper.setVisibility(View.GONE);
                }
            }
        } else {
            if (toolbarMenuFlipper.getVisibility() != View.GONE) {
                toolbarMenuFlipper.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Initializes toolbar menu settings options.
     */
    private void initSettings() {

        // Menu are visible for:
        // - guest users:
        Session session = SessionController.getDefaultSession();
        boolean isLoggedInAndGuestUser = checkInUserId == null && session == null;

        // - logged in users (their own comments):
        boolean isLoggedInAndOwnComments = checkInUserId != null && //any user
                session != null &&                       //is logged in
                checkInUserId.equalsIgnoreCase(session.getUserId()); //and has own comments displayed

        if (isLoggedInAndGuestUser || isLoggedInAndOwnComments) {
            toolbar.inflateMenu(R.menu.checkin_details_menu);
            MenuItem reportAProblemItem = toolbar.getMenu().findItem(R.id.action_report_a_problem);
            if (reportAProblemItem != null) {
                // Report a problem needs a session, so it is hidden for a viewer without one.
                reportAProblemItem.setVisible(session != null);
            }

            updateEditOptionVisibility();

            MenuItem editCaloriesGoal = toolbar.getMenu().findItem(R.id.action_edit_calories_goal);
            // The calories-goal item is made visible only for consumedcalories check-ins;
            // otherwise it keeps its menu default.
            if ("consumedcalories".equalsIgnoreCase(checkInType)) {
                editCaloriesGoal.setVisible(true);
            }

            // Returns false for every item after dispatching the action.
            toolbar.setOnMenuItemClickListener(menuItem -> {
                switch(menuItem.getItemId()) {
                    case R.id.action_edit_calories_goal :
                        final Boolean isCompleteSetup = true;
                        final Boolean shouldOpenWeightPickerOnCreate = false;
                        GoalWeightSetupActivity.start(getActivity(), isCompleteSetup, shouldOpenWeightPickerOnCreate);
                        break;

                    case R.id.action_edit:
                        handleEditCheckIn();
                        break;
                    case R.id.action_delete:
                        handleDeleteCheckIn();
                        break;
                    case R.id.action_report_a_problem:
                        handleReportProblem();
                        break;
                }
                return false;
            });
            ColorUtils.setToolbarTextAndIconColors(toolbar, Color.WHITE);
        }
    }

    /**
     * Handle editing check in action.
     */
    private void handleEditCheckIn() {
        // The weight type, matched exactly and case-sensitively, uses the body-weight completion
        // screen; all other types use the general one, both with the oldest check-in.
        if (checkInType.equals("weight")) {
            CompletionBodyWeightActivity.startActivityForResult(getActivity(), APIObjectUtils.getOldestCheckIn(checkIns));
        } else {
            CompletionActivity.startActivityForResult(getActivity(), APIObjectUtils.getOldestCheckIn(checkIns));
        }
    }


    /**
     * Handles deleting a check in (both locally and on backend).
     */
    private void handleDeleteCheckIn() {
        // Asks for confirmation first; the dialog uses the toolbar's context, and nothing happens
        // when the fragment is detached or has no list.
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this) && checkIns != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(toolbar.getContext());
            alertDialogBuilder.setMessage(R.string.dialog_delete_check_in_message);
            alertDialogBuilder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (checkIns != null && !checkIns.isEmpty()) {
                        // Each check-in is rebuilt from its primary and secondary values with its
                        // version raised by one, for example version 3 is sent as 4, and the whole
                        // array goes to the sync service as a DELETE.
                        ICheckIn[] filteredCheckIns = new ICheckIn[checkIns.size()];
                        int index = 0;
                        for (ICheckIn checkIn : checkIns) {
                            CheckIn filteredCheckIn = new CheckIn(checkIn.getPrimaryValues(),
                                    checkIn.getSecondaryValues());
                            filteredCheckIn.setVersion(filteredCheckIn.getVersion() + 1);
                            filteredCheckIns[index] = filteredCheckIn;
                            ++index;
                        }
                        Intent insertConsumableCheckInIntent = new Intent(getActivity(),
                                CheckInsSyncService.class);
                        insertConsumableCheckInIntent.putExtra("ACTION TYPE", "DELETE");
                        insertConsumableCheckInIntent.putExtra("CHECK INS", filteredCheckIns);
                        getActivity().startService(insertConsumableCheckInIntent);
                    }
                    // The activity finishes after confirming even when the list is empty.
                    getActivity().finish();
                }
            });
            // Cancel has no action beyond the dialog closing.
            alertDialogBuilder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }


    /**
     * Handles reporting a problem with check in - opens a bottom sheet with support options.
     */
    private void handleReportProblem() {
        // Opens a full-width bottom sheet with four choices: knowledge base, suggestion, bug
        // report and cancel.
        if (checkIns != null && !ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_technical_support, null);
            final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
            mBottomSheetDialog.setContentView(view);
            mBottomSheetDialog.setCancelable(true);
            mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
            mBottomSheetDialog.show();

            CenteredCustomFontView knowledgeBaseIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.knowledgeBaseIcon);
            CenteredCustomFontView giveSuggestionIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.suggestionIcon);
            CenteredCustomFontView reportBugIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.reportBugIcon);
            CenteredCustomFontView cancelReportIcon = (CenteredCustomFontView) mBottomSheetDialog.findViewById(R.id.cancelIcon);

            knowledgeBaseIcon.setText(ArgusIconMap.getInstance().get("knowledge_base"));
            giveSuggestionIcon.setText(ArgusIconMap.getInstance().get("technical_suggestion"));
            reportBugIcon.setText(ArgusIconMap.getInstance().get("report_bug"));
            cancelReportIcon.setText(ArgusIconMap.getInstance().get("cancel"));


            mBottomSheetDialog.findViewById(R.id.knowledgeBase).setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), KnowledgeBaseActivity.class);
                getActivity().startActivity(intent);
                mBottomSheetDialog.dismiss();
            });

            mBottomSheetDialog.findViewById(R.id.giveSuggestion).setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), SuggestionActivity.class);
                getActivity().startActivity(intent);
                mBottomSheetDialog.dismiss();
            });

            mBottomSheetDialog.findViewById(R.id.reportBug).setOnClickListener(v -> {
                // A bug report is delegated to the presenter with this screen and the current
                // check-ins.
                mTechnicalSupportPresenter.open(CheckInDetailsFragment.this, checkIns);
                mBottomSheetDialog.dismiss();

            });

            mBottomSheetDialog.findViewById(R.id.dialogButtonCancel).setOnClickListener(v -> mBottomSheetDialog.dismiss());

        }
    }

    /**
     * On each scroll, t is the vertical offset; the header's visible top is its height minus t,
     * for example 600 minus 200 gives 400, and that value drives the FAB, title and shadow.
     */
    private void initScrollView() {
        scrollView.setOnScrollViewListener((v, l, t, oldl, oldt) -> {
            handleNotScrollableShadowsVisibility();
            boolean isNotScrollableVisible = mCheckInFragmentsDescriptor.hasNonScrollableFragments();
            int toolbarHeight = 0;
            int topPositionOfNotScrollableFragments = 0;
            int notScrollableHeight = 0;
            if (toolbar != null) {
                toolbarHeight = toolbar.getHeight();
            }
            if (notScrollableContainer != null) {
                notScrollableHeight = notScrollableContainer.getHeight();
            }
            topPositionOfNotScrollableFragments = notScrollableHeight - t;
            if (isNotScrollableVisible) {
                if (notScrollableShadowTop != null) {
                    // The top shadow follows the scroll offset while the header moves by half of
                    // it, which gives a slower parallax movement; t / 2 is integer division, so an
                    // offset of 5 moves it 2 px.
                    notScrollableShadowTop.setY(t);
                }
                if (notScrollableFragmentsContainer != null) {
                    notScrollableFragmentsContainer.setY(t / 2);
                }
            }
            handleScrollOnFAB(toolbarHeight, topPositionOfNotScrollableFragments);
            handleScrollOnToolbarTextView(toolbarHeight, isNotScrollableVisible ? topPositionOfNotScrollableFragments : 0);
            handleScrollOnShadow(toolbarHeight, isNotScrollableVisible ? topPositionOfNotScrollableFragments : 0);
        });
    }

    /**
     * Whether the toolbar is visible, which is the case when there are no non-scrollable fragments.
     *
     * @return true if the descriptor has no non-scrollable fragments
     */
    boolean isToolbarVisible() {
        return !mCheckInFragmentsDescriptor.hasNonScrollableFragments();
    }

    /**
     * The header shadows show only when non-scrollable fragments exist, that is, when
     * isToolbarVisible is false.
     */
    private void handleNotScrollableShadowsVisibility() {
        if (isToolbarVisible()) {
            notScrollableShadowTop.setVisibility(View.GONE);
            notScrollableShadowBottom.setVisibility(View.GONE);
        } else {
            notScrollableShadowTop.setVisibility(View.VISIBLE);
            notScrollableShadowBottom.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Detaches the share button from its current parent first, so repeated calls move it rather
     * than adding it twice; when not shareable it stays detached and is not shown.
     */
    private void handleFabVisibility() {
        if (shareButton != null) {
            if (shareButton.getParent() != null) {
                ((ViewGroup) shareButton.getParent()).removeView(shareButton);
            }
            Session session = SessionController.getDefaultSession();
            // Sharing needs a server id, a non-empty owner equal to the session user id
            // (case-sensitive), and a non-empty check-in list.
            boolean checkInIsNotShareable = checkInId == null || TextUtils.isEmpty(checkInUserId) ||
                    session == null || TextUtils.isEmpty(session.getUserId()) ||
                    !session.getUserId().equals(checkInUserId) ||
                    checkIns == null || checkIns.isEmpty();

            if (!checkInIsNotShareable) {
                int position = mCheckInFragmentsDescriptor.shareFloatingActionButtonPosition();
                int fabSize = shareButton.getContext().getResources().getDimensionPixelSize(R.dimen.fab_size);
                // Position -1 pins the button in the bottom container above the report button; any
                // other value places it inside the scroll content on a child boundary.
                if (position == -1) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(fabSize, fabSize);
                    layoutParams.bottomMargin = shareButton.getContext().getResources().getDimensionPixelOffset(R.dimen.fab_margin_bottom);
                    layoutParams.rightMargin = shareButton.getContext().getResources().getDimensionPixelOffset(R.dimen.fab_margin_right);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.generate_report);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    shareButton.setLayoutParams(layoutParams);
                    bottomContainer.addView(shareButton);
                } else {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(fabSize, fabSize);
                    layoutParams.rightMargin = shareButton.getContext().getResources().getDimensionPixelOffset(R.dimen.fab_margin_right);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.linear_layout_check_in_details_scrollable_fragments);
                    // Positions past the last child are clamped to the last index; with no
                    // children the loop below does not run.
                    int childCount = scrollableFragmentsContainer.getChildCount();
                    if (position >= childCount) {
                        position = childCount - 1;
                    }
                    int topMargin = 0;
                    // Sums the heights of the children before the position, falling back to
                    // measured height and then to a forced layout; for children of 300 and 200 px,
                    // position 2 and a 56 px FAB, the top margin is 500 minus 28, so 472.
                    for (int i = 0; i < position; i++) {
                        View childAt = scrollableFragmentsContainer.getChildAt(i);
                        int measuredHeight = childAt.getHeight();
                        if (measuredHeight == 0) {
                            measuredHeight = childAt.getMeasuredHeight();
                            if (measuredHeight == 0) {
                                scrollableFragmentsContainer.forceLayout();
                                measuredHeight = childAt.getMeasuredHeight();
                            }

                        }
                        topMargin += measuredHeight;
                    }
                    topMargin += -fabSize / 2;
                    layoutParams.topMargin = topMargin;
                    shareButton.setLayoutParams(layoutParams);
                    scrollViewRoot.addView(shareButton);

                }
            }
        }
    }

    /**
     * A fetched check-in replaces the list with a single element, updates all primary fields and
     * adds the child fragments; a null response goes through the failure path.
     */
    @Override
    public void onAPIRequestSuccess(APIRequest<CheckIn> request, CheckIn response) {
        try {
            if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                if (response == null) {
                    onAPIRequestFailure(request, new APIException("Empty response"));
                } else {
                    checkIns = new ArrayList<>(1);
                    checkIns.add(response);
                    checkInId = response.getId();
                    checkInUserId = response.getUserId();
                    checkInType = response.getType();
                    checkInSubtype = response.getSubtype();
                    addFragmentsIntoContainer(checkIns);
                    // Clears every pending handler callback, which includes any scheduled
                    // share-button unlock.
                    handler.removeCallbacksAndMessages(null);
                }
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "Error occurred while updating the UI with checkins fetched from API", throwable);
        }
    }

    /**
     * Passes a retry runnable that resends the same request with this fragment as the callback, so
     * a user retry comes back into these methods.
     */
    @Override
    public void onAPIRequestFailure(APIRequest<CheckIn> request, APIException e) {
        Log.w(LOG_TAG, "Failed attempt to fetch checkin from the API", e);
        try {
            if (!ContextUtils.isDetachedOrAttachedToFinishing(CheckInDetailsFragment.this)) {
                handler.removeCallbacksAndMessages(null);
                ExceptionHandlerResolver.resolveApiFailure(CheckInDetailsFragment.this.getActivity(), request, e, new Runnable() {
                    @Override
                    public void run() {
                        API.getInstance().asyncCallRequest(request, CheckInDetailsFragment.this);
                    }
                });
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "Error occurred following a failed attempt to fetch checkin from the API", throwable);
        }
    }

    /**
     * The toolbar's own background is cleared and its color set through the view, while the status
     * bar gets the definition's status color with the toolbar color also passed.
     */
    private void initColorTheme(ActivityDefinition activityDefinition) {
        root.setBackgroundColor(mCheckInFragmentsDescriptor.getRootBackgroundColor());
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setColor(DetailsBackgroundColorResolver.getToolbarColor(activityDefinition));
        ColorUtils.setStatusBarColor(getActivity(), DetailsBackgroundColorResolver.getStatusBarColorForLollipop(activityDefinition),
                DetailsBackgroundColorResolver.getToolbarColor(activityDefinition));
        ColorUtils.setToolbarTextAndIconColors(toolbar, Color.WHITE);
    }


    /**
     * White is applied first; the definition's dark color replaces it only when the definition
     * asks for inverted colors and the flag is true, which afterLayout passes when no
     * non-scrollable fragments exist.
     */
    private void changeColors(boolean notScrollableVisible) {
        try {
            if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
                changeColors(Color.WHITE);
                if (DetailsBackgroundColorResolver.shouldColorsBeInverted(activityDefinition) && notScrollableVisible) {
                    int darkColor = ContextCompat.getColor(getActivity(), R.color.options_activity_details_subtitle_text_color);
                    changeColors(darkColor);
                }
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "Error occurred while trying to change colors in the UI", throwable);
        }
    }

    /**
     * Recolors the title, both counters in checked and unchecked states, and the toolbar icons, so
     * the toolbar stays one color whatever the like state.
     */
    private void changeColors(int color) {
        try {
            if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
                toolbarTextView.setTextColor(color);
                likes.setTextColor(color);
                likes.setIconColor(color);
                likes.setIconColorChecked(color);
                likes.setTextColorChecked(color);
                comments.setTextColor(color);
                comments.setIconColor(color);
                comments.setIconColorChecked(color);
                comments.setTextColorChecked(color);
                ColorUtils.setToolbarTextAndIconColors(toolbar, color);
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "Error occurred while attempting to update colors in the UI", throwable);
        }
    }


    /**
     * Without a bound service the request is only remembered, and onServiceConnected later repeats
     * it with null, so postSuccess does not run on that deferred path.
     */
    private void forceOldestCheckInSync(final Runnable postSuccess) {
        final ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(checkIns);
        CheckInsSyncService syncService = mSyncServiceBinder != null ? mSyncServiceBinder.getService() : null;
        if (syncService == null) {
            forceSyncWhenConnectedToSyncService = true;
        } else {
            if (checkIn == null) {
                String message = "Could not force sync check-in as its null!";
                Log.e(LOG_TAG, message, new RuntimeException(message));
            } else {
                try {
                    Activity activity = getActivity();
                    if (ContextUtils.isGoneOrFinishing(activity)) {
                        return;
                    }

                    // No progress dialog is shown for heart rate check-ins.
                    if (!checkIn.getType().equalsIgnoreCase("heartrate")) {
                        CharSequence title = activity.getString(R.string.dialog_force_sync_check_in_title);
                        CharSequence message = activity.getString(R.string.dialog_force_sync_check_in_message);
                        ringProgressDialog = ProgressDialog.show(activity, title, message, true, false);
                        ringProgressDialog.show();
                    }
                    // The listener runs when the service finishes; on success it swaps the synced
                    // check-in into the list and refreshes the UI.
                    syncService.forceSyncCheckIn(checkIn, new CheckInsSyncService.OnCheckInForceSyncListener() {
                        /**
                         * Behavior in case check-in synchronization succeeded.
                         * @param newCheckIn - synchronized check-in.
                         */
                        @Override
                        public void onCheckInSyncSucceed(ICheckIn newCheckIn) {
                            dismissDialog();

                            try {
                                if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                                    // Captured before the fields change: comments load only when
                                    // the id was null before and is non-null after, for example a
                                    // local check-in that just got its server id.
                                    boolean loadComments = checkInId == null;

                                    // The synced copy replaces the local one so children refresh
                                    // with the server id.
                                    checkIns.remove(checkIn);
                                    checkIns.add(newCheckIn);
                                    checkInId = newCheckIn.getId();
                                    checkInType = newCheckIn.getType();
                                    checkInSubtype = newCheckIn.getSubtype();
                                    checkInUserId = newCheckIn.getUserId();
                                    loadComments = checkInId != null && loadComments;
                                    onInvalidate();
                                    if (loadComments) {
                                        loadCommentsIfPossible();
                                    }
                                    // The share button is placed again because shareability
                                    // depends on the id that only now exists.
                                    handleFabVisibility();
                                }
                                handleToolbarMenuState(true);
                            } catch (Throwable throwable) {
                                Log.w(LOG_TAG, "Error occurred while handling successfully synchronized checkins", throwable);
                            }

                            // Runs after the UI update, so the share flow's refresh sees the new
                            // checkInId and can request a share.
                            if (postSuccess != null) {
                                postSuccess.run();
                            }
                        }

                        /**
                         * Behavior in case check-in synchronization failed.
                         */
                        @Override
                        public void onCheckInSyncFailed(APIException e) {
                            // On failure the toolbar state is recalculated and an error toast with
                            // the exception message shows only while attached.
                            Log.e(LOG_TAG, String.format("Synchronizing check-in failed (checkin data: \"%s\")", checkIn), e);
                            dismissDialog();
                            handleToolbarMenuState(true);
                            Activity activity = getActivity();
                            if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                                ToastUtils.makeErrorToast(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                        /**
                         * Safely dismiss the progress dialog.
                         */
                        private void dismissDialog() {
                            if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                                try {
                                    ringProgressDialog.dismiss();
                                } catch (Throwable e) {/*Ignore*/}
                            }
                        }
                    });
                } catch (Throwable t) {
                    Log.w(LOG_TAG, "Could not force sync check-in!", t);
                }
            }
        }
    }


    /**
     * Sends an INSERT to the sync service, adds the check-in to the local list and refreshes every
     * visible child.
     */
    @Override
    public void onAddCheckIn(ICheckIn checkIn) {
        Intent insertConsumableCheckInIntent = new Intent(getActivity(), CheckInsSyncService.class);
        insertConsumableCheckInIntent.putExtra("ACTION TYPE", "INSERT");
        insertConsumableCheckInIntent.putExtra("CHECK IN", checkIn);
        getActivity().startService(insertConsumableCheckInIntent);
        checkIns.add(checkIn);
        onInvalidate();
    }

    /**
     * Sends an UPDATE, then swaps the first local check-in with a matching non-empty remote id,
     * ignoring case, keeping its index: [A, B, C] updated with B' gives [A, B', C]; without a
     * match only the service is told.
     */
    @Override
    public void onUpdateCheckIn(ICheckIn checkIn) {
        Intent insertConsumableCheckInIntent = new Intent(getActivity(), CheckInsSyncService.class);
        insertConsumableCheckInIntent.putExtra("ACTION TYPE", "UPDATE");
        insertConsumableCheckInIntent.putExtra("CHECK IN", checkIn);
        getActivity().startService(insertConsumableCheckInIntent);
        // The iterator is taken before the index scan, which only reads, so it is still valid for
        // the removal below.
        Iterator<ICheckIn> iterator = checkIns.iterator();
        int index = -1;
        for (int i = 0; i < checkIns.size(); i++) {
            ICheckIn check = checkIns.get(i);
            if (check != null && !TextUtils.isEmpty(check.getRemoteId()) && check.getRemoteId().equalsIgnoreCase(checkIn.getRemoteId())) {
                index = i; // Keep the previous position of the updated check-in
                break;
            }
        }
        if (index != -1) {
            while (iterator.hasNext()) {
                ICheckIn immutableCheckIn = iterator.next();
                if (immutableCheckIn != null && !android.text.TextUtils.isEmpty(immutableCheckIn.getRemoteId()) && immutableCheckIn.getRemoteId().equalsIgnoreCase(checkIn.getRemoteId())) {
                    iterator.remove();
                    break;
                }
            }
            checkIns.add(index, checkIn);
            onInvalidate();
        }
    }

    /**
     * Removes every local check-in whose non-empty remote id equals the given one
     * case-sensitively; check-ins without a remote id are never removed.
     */
    @Override
    public void onRemoveCheckIn(ICheckIn checkIn) {
        sendRemoveCheckinToServer(checkIn);
        Iterator<ICheckIn> iter = checkIns.iterator();
        while (iter.hasNext()) {
            ICheckIn immutableCheckIn = iter.next();
            if (!TextUtils.isEmpty(immutableCheckIn.getRemoteId()) && !TextUtils.isEmpty(checkIn.getRemoteId()) && immutableCheckIn.getRemoteId().equals(checkIn.getRemoteId())) {
                iter.remove();
            }
        }
        onInvalidate();
    }

    /**
     * Children that want to be shown are made visible and refreshed with the current list; the
     * others are hidden and not refreshed, and children without a view are skipped.
     */
    @Override
    public void onInvalidate() {
        for (CheckinDetailFragment checkinDetailFragment : mCheckInFragmentsDescriptor.getFragmentList()) {
            View view = checkinDetailFragment.getView();
            if (view != null) {

                if (checkinDetailFragment.shouldShowFragment()) {
                    view.setVisibility(View.VISIBLE);
                    checkinDetailFragment.refresh(checkIns);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends a single check-in under the "CHECK IN" extra, unlike the delete dialog, which sends an
     * array under "CHECK INS".
     */
    private void sendRemoveCheckinToServer(ICheckIn checkIn) {
        Intent insertConsumableCheckInIntent = new Intent(getActivity(), CheckInsSyncService.class);
        insertConsumableCheckInIntent.putExtra("ACTION TYPE", "DELETE");
        insertConsumableCheckInIntent.putExtra("CHECK IN", checkIn);
        getActivity().startService(insertConsumableCheckInIntent);
    }


    /**
     * With a 100 px toolbar the fade runs between 80 and 20 px of space: a fragment start of 50
     * leaves 50 px, giving alpha (50 minus 20) divided by 60, so 0.5; 80 or more gives 1, 20 or
     * less gives 0.
     */
    private void handleScrollOnToolbarTextView(int toolbarHeight, int fragmentStart) {

        //The visibility of titleView depends on the space available at top, when non scrollable fragment is swiped the text becomes more visible.
        int spaceAvailable = toolbarHeight - fragmentStart;
        // The toolbar's colored height follows the free space, and a start of zero gives the full
        // toolbar height.
        toolbar.setColorHeight(spaceAvailable);
        float hightStart = (float) (0.8 * toolbarHeight);
        float hightEnd = (float) (0.2 * toolbarHeight);
        if (spaceAvailable < hightStart) {
            if (spaceAvailable > hightEnd) {  // If space available is between hightStart and hightEnd then set the alpha of titleView as (spaceAvailable-hightEnd)/(hightStart-hightEnd)
                float height = hightStart - hightEnd;
                spaceAvailable = (int) (spaceAvailable - hightEnd);
                toolbarTextView.setAlpha(((float) spaceAvailable) / height);
            } else { //If space available is smaller than  hightEnd then set the alpha of titleView as 0.
                toolbarTextView.setAlpha(0);
            }
        } else { //If space available is larger than  hightStart set the alpha of titleView as 1(visible).
            toolbarTextView.setAlpha(1);
        }
    }

    /**
     * With a 100 px toolbar and an 8 px shadow, a start of 104 gives alpha 4 divided by 8, so 0.5;
     * at or below 100 the shadow is fully visible, at or above 108 it is hidden, and a start of
     * zero keeps it fully visible.
     */
    private void handleScrollOnShadow(int toolbarHeight, int fragmentStart) {
        float shadowHeight = getResources().getDimensionPixelOffset(R.dimen.shadow_height);
        float hightStart = toolbarHeight + shadowHeight;
        float hightEnd = toolbarHeight;
        if (fragmentStart < hightStart) {
            if (fragmentStart > hightEnd) {    // If the position is between hightStart and hightEnd then set the alpha of the shadow as dist/shadowHeight.
                float dist = hightStart - fragmentStart;
                toolbarShadow.setAlpha(dist / shadowHeight);
            } else { //If the position is smaller than  hightEnd set the alpha of shadow as 1(visible).
                toolbarShadow.setAlpha(1);
            }
        } else {                       //If the position is larger than  hightStart then set the alpha of shadow as 0(invisible).
            toolbarShadow.setAlpha(0);
        }
    }

    /**
     * Applies only while the button sits inside the scroll content; the heights of the children
     * before its position give the button's offset below the header.
     */
    private void handleScrollOnFAB(int toolbarHeight, int fragmentStart) {

        // In case add share-button is in scrollable - adjust the alpha depending on notScrollable and scrollable position
        try {
            if (shareButton.getParent() == scrollViewRoot) {
                int position = mCheckInFragmentsDescriptor.shareFloatingActionButtonPosition();
                int totalestimatedHeight = 0;
                if (position > -1) {
                    int childCount = scrollableFragmentsContainer.getChildCount();
                    for (int i = 0; i < position; i++) {
                        if (i < childCount) {
                            View childAt = scrollableFragmentsContainer.getChildAt(i);
                            int measuredHeight = childAt.getHeight();
                            if (measuredHeight == 0) {
                                measuredHeight = childAt.getMeasuredHeight();
                                if (measuredHeight == 0) {
                                    scrollableFragmentsContainer.forceLayout();
                                    measuredHeight = childAt.getMeasuredHeight();
                                }
                            }
                            totalestimatedHeight += measuredHeight;
                        }


                    }
                }
                // Shrink and fade the button while it moves under the toolbar; hide it once it is covered by half its size.
                float halfHeight = (float) (getActivity().getResources().getDimension(R.dimen.fab_size) / 2);
                // Distance is how far the button centre has moved under the toolbar edge: with a
                // 28 px half size, a 100 px toolbar, a start of -214 and 300 px above it, the
                // distance is 42, which is at least 28, so the button is hidden.
                int distanceFromToolbar = (int) (toolbarHeight + halfHeight) - fragmentStart - totalestimatedHeight;
                if (distanceFromToolbar > 0) {
                    if (distanceFromToolbar < halfHeight) {
                        // For a distance of 7 and a half size of 28, scale is 0.875 and alpha is
                        // 0.5; at 14, scale is 0.75 and alpha is 0, so the button fades out before
                        // it stops shrinking.
                        float alpha = (float) (1 - (distanceFromToolbar / halfHeight) / 2);
                        // Scale is only written above 0.7, so below that threshold the previous
                        // scale stays until the hidden branch sets it to 0.
                        if (alpha > 0.7) {
                            shareButton.setScaleX(alpha);
                            shareButton.setScaleY(alpha);
                        }
                        float alphachanges = (float) (1 - (distanceFromToolbar / halfHeight) * 2);
                        shareButton.setAlpha(alphachanges);

                    } else {
                        shareButton.setScaleX(0);
                        shareButton.setScaleY(0);
                        shareButton.setAlpha(0);
                        shareButton.invalidate();
                    }
                } else {
                    // A non-positive distance means the button is still below the toolbar, so full
                    // size and opacity are restored.
                    shareButton.setScaleX(1);
                    shareButton.setScaleY(1);
                    shareButton.setAlpha(1);
                    shareButton.invalidate();
                }
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "Error occurred while updating the share button", throwable);
        }
    }

    /**
     * The title comes from the definition, lowercased and then capitalised, with "Details" as the
     * fallback; layout work runs only when the text actually changes.
     */
    private void initActivityName(ActivityDefinition activityDefinition) {

        String name = "Details";
        if (activityDefinition != null) {
            if (!TextUtils.isEmpty(activityDefinition.getTitle())) {
                name = TextUtils.capitalise(activityDefinition.getTitle().toLowerCase());
            }
        }
        if (!toolbarTextView.getText().toString().equalsIgnoreCase(name)) {
            toolbarTextView.setText(name);
            if (mCheckInFragmentsDescriptor.isAlignedToSecondLine()) {
                getResources().getDimensionPixelOffset(R.dimen.inner_margin_checkins);
                getResources().getDimensionPixelOffset(R.dimen.activity_back_arrow_width);
            } else {//align text to baseline.
                // In baseline alignment every child switches to small padding and the title loses
                // its padding.
                List<CheckinDetailFragment> fragmentList = mCheckInFragmentsDescriptor.getFragmentList();
                for (CheckinDetailFragment checkinDetailFragment : fragmentList) {
                    checkinDetailFragment.useSmallPadding();
                }
                toolbarTextView.setPadding(0, 0, 0, 0);
            }
        }
    }


    /**
     * Needs an attached fragment and a definition; it removes every untagged fragment in the
     * activity's manager except this one, then adds the descriptor's fragments, so stale children
     * from earlier passes do not pile up.
     */
    private void addFragmentsIntoContainer(ArrayList<ICheckIn> checkIns) {
        try {
            if (!ContextUtils.isDetachedOrAttachedToFinishing(this) && activityDefinition != null) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                List<Fragment> existingFragments = fragmentManager.getFragments();
                if (existingFragments != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    for (Fragment existingFragment : existingFragments) {
                        if (this != existingFragment && existingFragment.getTag() == null) //Ignore CheckInDetailsFragment or any tagged fragment.
                        {
                            fragmentTransaction.remove(existingFragment);
                        }
                    }
                    // Committing while allowing state loss keeps a commit after the state was
                    // saved from throwing.
                    fragmentTransaction.commitAllowingStateLoss();
                }

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // The descriptor must be filled before its fragment list is read, since the list
                // is what gets added.
                mCheckInFragmentsDescriptor.fillData(checkIns);
                List<CheckinDetailFragment> fragmentList = mCheckInFragmentsDescriptor.getFragmentList();
                for (CheckinDetailFragment fragment : fragmentList) {
                    //First check if we have an existing fragment
                    CheckinDetailFragment existingFragment = (CheckinDetailFragment) fragmentManager.findFragmentByTag(fragment.getDetailFragmentTag());

                    // A fragment already present under the same tag is removed in the same
                    // transaction before its replacement is added.
                    if (existingFragment != null) {
                        fragmentTransaction.remove(existingFragment);
                    }

                    fragmentTransaction.add(fragment.isScrollable() ? R.id.linear_layout_check_in_details_scrollable_fragments :
                                    R.id.linear_layout_check_in_details_not_scrollable_fragments,
                            fragment,
                            fragment.getDetailFragmentTag());
                    // Children report add, update and remove events back through this fragment;
                    // onDetach clears these links again.
                    fragment.attachCallback(this);
                }
                fragmentTransaction.commitAllowingStateLoss();
                scrollView.setScrollingEnabled(mCheckInFragmentsDescriptor.isScrollingEnabled());
                notScrollableFragmentsContainer.requestLayout();
                scrollableFragmentsContainer.requestLayout();
                // FAB placement needs the children's heights, so it is posted after layout;
                // consumedcalories check-ins get no share button placement here.
                scrollableFragmentsContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!checkInType.equalsIgnoreCase("consumedcalories")) {

                            handleFabVisibility();
                        }

                    }
                });

                mCheckInFragmentsDescriptor.wireFragments();
                updateEditOptionVisibility();
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "Error occurred while adding fragments to container and updating the UI", throwable);
        }
    }

    /**
     * The menu may never have been inflated when initSettings skipped it, so findItem returns null
     * and nothing changes.
     */
    private void updateEditOptionVisibility() {
        MenuItem editCheckInAction = toolbar.getMenu().findItem(R.id.action_edit);
        if (editCheckInAction != null) {
            boolean editCheckinVisible = mCheckInFragmentsDescriptor.isEditableFromCompletionScreen();
            editCheckInAction.setVisible(editCheckinVisible);
        }
    }


    /**
     * Food check-ins get a colored FAB background with a white icon, other types get a colored
     * icon, and without a definition the icon is white.
     */
    private void initFab() {
        if (activityDefinition != null) {
            if ("food".equals(activityDefinition.getType())) {
                shareButton.setBackgroundColor(DetailsBackgroundColorResolver.getFabIconColor(activityDefinition));
                shareButton.setBackgroundColorPressed(DetailsBackgroundColorResolver.getFabIconColor(activityDefinition));
                shareButton.setIconColor(Color.WHITE);
                shareButton.setIconColorPressed(Color.WHITE);
            } else {
                shareButton.setIconColor(DetailsBackgroundColorResolver.getFabIconColor(activityDefinition));
                shareButton.setIconColorPressed(DetailsBackgroundColorResolver.getFabIconColor(activityDefinition));
            }
        } else {
            shareButton.setIconColor(Color.WHITE);
            shareButton.setIconColorPressed(Color.WHITE);
        }

        shareButton.setOnClickListener(v -> shareWithPermissions());
    }

    /**
     * The storage permission is needed because the screenshot is written to the public pictures
     * directory; if it is denied nothing happens.
     */
    private void shareWithPermissions() {
        PermissionsHandler.withContextOf(this)
                .tryToObtain(Permissions.Preset.EXTERNAL_STORAGE, this::share, IfNotGrantedThen.DO_NOTHING);
    }

    /**
     * The button is disabled first and unlocks by timer if nothing else re-enables it; refresh
     * returns false only for an attached fragment without an id, and then, with a session, the
     * check-in is synced before sharing.
     */
    private void share() {
        setShareButtonEnabled(false);

        try {
            if (!refresh() && SessionController.getDefaultSession() != null) {
                // Oldest check-in isn't synchronised with backend, so we have to synchronize it before continuing with share() call.
                forceOldestCheckInSync(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "Error occurred while attempting to forcefully synchronize checkins", throwable);
            setShareButtonEnabled(true);
        }
    }

    /**
     * Requests sharing of the check-in if it has an id.
     *
     * @return false only if the fragment is attached and the check-in has no id yet
     */
    private boolean refresh() {
        // Returns true when detached as well, so share neither syncs nor requests anything then.
        if (!ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            if (checkInId != null) {
                // The preparation dialog stays until one of the share callbacks dismisses it.
                dialog = ProgressDialog.show(getActivity(), getString(R.string.dialog_share_prepare_title), getString(R.string.dialog_share_prepare_message), true, false);
                API.getInstance().asyncCallRequest(new ShareRequest(checkInId), shareRequestCallback);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Initializes title textView with proper title and properly applied click and back click/long click listeners.
     */
    private void initToolbarTextView() {
        // A tap on the title goes back only when its alpha is above 0.2, that is, while the title
        // is clearly visible.
        toolbarTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v instanceof TextView) {
                    TextView textView = (TextView) v;
                    if (!(textView.getAlpha() <= 0.2) && ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                        getActivity().onBackPressed();
                    }
                }
            }
        });

        // Long click opens a developer dialog for the oldest check-in and returns false.
        toolbarTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Show developer's checkin info, only for oldest checkin:
                ICheckIn oldestCheckIn = APIObjectUtils.getOldestCheckIn(checkIns);
                if (oldestCheckIn != null) {
                    DevCheckinInfoDialogFragment devCheckinInfoDialogFragment = DevCheckinInfoDialogFragment.newInstance(oldestCheckIn);
                    devCheckinInfoDialogFragment.show(getFragmentManager(), DevCheckinInfoDialogFragment.class.getSimpleName());
                }
                return false;
            }
        });
    }

    /**
     * Converts check in data into share intent.
     * @param messageToShare - message to be shared.
     * @return Intent for sharing check-in data.
     */
    private Intent buildSharingIntent(String messageToShare) {
        String sharingSubject = getString(R.string.activity_sharing_subject);
        // The screenshot is captured when the intent is built, after the preparation dialog was
        // dismissed; the image URI may be null, for example when there is no activity.
        Uri imageUri = takeScreenshot();
        return new ShareIntentBuilder().
                setMessage(messageToShare).
                setImageUri(imageUri).
                setSubject(sharingSubject).
                build();
    }

    /**
     * Unlocks Share button after the share options have been presented and acted upon.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the share chooser, whatever the result code, re-enables the share
        // button.
        if (requestCode == SHARE_INTENT_CHOOSER_REQUEST_CODE) {
            setShareButtonEnabled(true);
        }
    }


    /**
     * Enables or disables Share button. One cannot disable button permanently, disabling button will
     * in fact only delay until it will be active again (protection again case when request will not return successful].
     * @param enabled - pass true for enable share button and false for disabling it
     */
    private void setShareButtonEnabled(boolean enabled) {
        // Disabling restarts the unlock timer: disabling at 0 ms and again at 500 ms unlocks at
        // 1500 ms; enabling does not cancel a pending unlock, which only enables again.
        if (shareButton != null) {
            shareButton.setEnabled(enabled);
        }
        if (!enabled) {
            handler.removeCallbacks(unlockShareButton);
            handler.postDelayed(unlockShareButton, SHARE_BUTTON_AUTO_UNLOCK_DELAY);
        }
    }

    /**
     * Takes screenshot of current check-in data in the UI.
     * @return Uri of a file with captured image.
     */
    @Nullable
    private Uri takeScreenshot() {
        Bitmap bitmap = getCurrentViewAsBitmap();
        Uri imageUri = null;

        if (bitmap != null) {
            imageUri = compressBitmapAndSave(bitmap);
        }

        return imageUri;
    }

    /**
     * Converts current UI into bitmap.
     * @return converted bitmap, or null if there is no activity.
     */
    @Nullable
    private Bitmap getCurrentViewAsBitmap() {
        // Crops the status bar off the window drawing: with a 1920 px tall display and a 72 px
        // status bar, the bitmap starts at row 72 and is 1848 rows high at the display width.
        Bitmap bitmap = null;
        if (getActivity() != null) {
            View view = getActivity().getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bmp = view.getDrawingCache();
            Rect frame = new Rect();
            getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int statusBarHeight = frame.top;

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);


            bitmap = Bitmap.createBitmap(bmp, 0, statusBarHeight, size.x, size.y
                    - statusBarHeight);

            view.destroyDrawingCache();
        }
        return bitmap;
    }

    /**
     * Connect to sync service for count check-in actions.
     * @param activity - calling activity.
     */
    @Override
    public void onAttach(Context activity) {
        // Binds the sync service with auto-create, so it is started if needed; the binder arrives
        // in ServiceConnectionImplementation.
        super.onAttach(activity);
        mServiceConnection = new ServiceConnectionImplementation();
        activity.bindService(new Intent(activity, CheckInsSyncService.class),
                mServiceConnection,
                Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * Service connection implementation.
     */
    private class ServiceConnectionImplementation implements ServiceConnection {
        /**
         * What to do when service is connected.
         * @param name - application component we are connected to.
         * @param service - service we are connected to.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Ignores a connection that arrives after onDetach nulled the connection, and runs a
            // deferred force sync only when a session exists.
            if (mServiceConnection != null) {
                mSyncServiceBinder = (CheckInsSyncServiceBinder) service;
                if (forceSyncWhenConnectedToSyncService) { // fragment has been ordered to force sync check-in [before sync service was ready for requests]
                    forceSyncWhenConnectedToSyncService = false;
                    Session session = SessionController.getDefaultSession();
                    if (session != null) {
                        forceOldestCheckInSync(null);
                    }
                }
            }
        }

        /**
         * What to do in case of unintentional service disconnect.
         * @param name - application component with which the connection was broken.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the binder so new syncs are deferred, then binds again while still attached.
            mSyncServiceBinder = null;
            Activity activity = getActivity();
            // Try one more time to reconnect (unless activity is finishing)
            if (mServiceConnection != null && ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                activity.bindService(new Intent(activity, CheckInsSyncService.class),
                        mServiceConnection,
                        Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
    }

    /**
     * Disconnect from sync service from counting check-in actions.
     */
    @Override
    public void onDetach() {
        // Unbinds and nulls the connection so later service callbacks do nothing, then unlinks the
        // children from this fragment and clears the descriptor.
        super.onDetach();
        getActivity().unbindService(mServiceConnection);
        mServiceConnection = null;

        // So we won't reference the activity if we won't have to
        List<CheckinDetailFragment> fragmentList = mCheckInFragmentsDescriptor.getFragmentList();
        for (CheckinDetailFragment fragment : fragmentList) {
            fragment.attachCallback(null);
        }
        mCheckInFragmentsDescriptor.clear();
    }

    /**
     * Compresses captured image and saves it at file pointed by returned Uri.
     * @param bitmap - bitmap image to be saved.
     * @return Uri of a file containing image.
     */
    private Uri compressBitmapAndSave(Bitmap bitmap) {
        // Compresses to JPEG at quality 93 in memory, then writes it under a timestamp name in the
        // public pictures directory; an IOException is only logged and the URI for that path is
        // still returned.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 93, bytes);
        final File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        File f = new File(directory, formatter.format(new Date()) + ".jpg");
        FileOutputStream fo;
        try {

            fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not find file!", e);
        }
        return FileUtils.getUriForFile(f);
    }

    /**
     * Loads new set of social data (comments, likes, shares) whenever this fragment returns.
     * This will ensure all data will be up to date.
     */
    @Override
    public void onResume() {
        // Social data is reloaded on every resume so counts stay current after returning from
        // other screens, and the share button is unlocked.
        super.onResume();
        loadCommentsIfPossible();
        setShareButtonEnabled(true);
    }

    /**
     * Sends a request only with a known id and a session; the progress page shows only before the
     * first successful load, and later reloads keep the social page while they run.
     */
    private boolean loadCommentsIfPossible() {
        Session session = SessionController.getDefaultSession();
        boolean commentsLoadingPossible = checkInId != null && //And is there is a provided checkin id
                session != null;                    //Session isn't null.
        if (commentsLoadingPossible) {
            if (!commentsLoaded) {
                commentsLoadingInProgress = true;
                handleToolbarMenuState(true);
            }
            API.getInstance().asyncCallRequest(new CommentsAndLikesRequest(session, EndPointType.CHECK_IN, checkInId),
                    commentsAndLikesResponseCallback);
        }
        return commentsLoadingPossible;
    }

    /**
     * Helper method for counting number of likes.
     * It's converting sting (which might not be a number) to integer value.
     * @param likes - CheckBox within number of likes (in string format).
     * @return number of likes (in integer) value.
     */
    private int getLikesAmount(CenteredCustomFontViewWithText likes) {
        // Text that is not a number, such as an empty counter, gives 0 and a logged error.
        int likesAmount = 0;
        try {
            likesAmount = Integer.valueOf(likes.getText().toString());
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, String.format("Failed to parse a number of likes: \"%s\"", likes.getText().toString()), e);
        }
        return likesAmount;
    }

    /**
     * Merges the social data into a mutable copy of the oldest check-in and routes it through
     * onUpdateCheckIn, which informs the service and replaces the local entry by remote id.
     */
    public void updateCheckIn(CheckInSocialDataBundle socialDataBundle) {
        ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(checkIns);
        MutableCheckIn mutableCheckIn = CheckIn.toMutable(checkIn);
        socialDataBundle.addCheckInSocialData(mutableCheckIn);
        onUpdateCheckIn(mutableCheckIn);
    }

    /**
     * Same as above, but the oldest check-in comes from the given list instead of the fragment's
     * own.
     */
    public void updateCheckIn(ArrayList<ICheckIn> checkInsList, CheckInSocialDataBundle socialDataBundle) {
        ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(checkInsList);
        MutableCheckIn mutableCheckIn = CheckIn.toMutable(checkIn);
        socialDataBundle.addCheckInSocialData(mutableCheckIn);
        onUpdateCheckIn(mutableCheckIn);
    }

    /**
     * Safely dismisses progress dialog.
     * @param synchronousCall - when true, the dialog reference is also cleared after dismissing.
     */
    private void dismissDialog(boolean synchronousCall) {
        // With false the reference is kept, so a later call can dismiss the same dialog again.
        if (dialog != null) {
            dialog.dismiss();
            if (synchronousCall) {
                dialog = null;
            }
        }
    }

    private View.OnClickListener openLikesAndComments = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the likes and comments screen for the oldest check-in; nothing happens without
            // one.
            ICheckIn checkIn = APIObjectUtils.getOldestCheckIn(checkIns);
            if (checkIn != null) {
                LikesAndCommentsDetailsActivity.startFromCheckInDetails(checkIn);
            }
        }
    };
    private View.OnClickListener onForceSyncActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the force-sync page starts a sync with no follow-up action.
            forceOldestCheckInSync(null);
        }
    };
    private View.OnClickListener onRetryDownloadCommentsActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The retry page should only show when loading is possible, so a refusal here is
            // logged as an error.
            if (!loadCommentsIfPossible()) {
                String message = "Loading comments not possible, but load comments button has been displayed!";
                Log.e(LOG_TAG, message, new RuntimeException(message));
            }
        }
    };

    /**
     * Callback onRetrieved when current {@link UserProfile} is retrieved.
     *
     * @param userProfile of the current {@link Session}
     */
    @Override
    public void onRetrieved(UserProfile userProfile) {
        // Keeps the profile for the social-setup check and makes the likes view clickable only
        // from now on.
        this.mUserProfile = userProfile;
        likes.setOnClickListener(likesClickListener);
    }

    private View.OnClickListener likesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Local alias so the nested API callbacks use the same view as this click.
            final CenteredCustomFontViewWithText likes = CheckInDetailsFragment.this.likes;
            // A user who still needs social setup is sent to its screen and nothing is toggled or
            // sent.
            if (SocialSettingsActivity.shouldShowSocialSetupActivity(mUserProfile)) {
                SocialSettingsActivity.start(v.getContext());
                return;
            }
            // The count is read from the view and adjusted before the server answers; for an
            // unchecked counter showing 4, the toggle checks it and the checked text becomes 5.
            int likesCount = getLikesAmount(likes);// Get current count of likes from UI.
            likes.toggle();// Change checked/uncheck state.

            // Change amount of likes depending on check state
            if (likes.isChecked()) {
                likesCount++;
                likes.setTextChecked(String.valueOf(likesCount));

                        /*
                        Send the like to the backend. The like count is updated optimistically;
                        if the request fails, the added like is undone.
                         */
                API.getInstance().asyncCallRequest(new LikeRequest(EndPointType.CHECK_IN, checkInId),
                        new API.OnAPIAsyncResponse<Like>() {
                            @Override
                            public void onAPIRequestSuccess(APIRequest<Like> request, Like line) {
                                // Nothing happens if like has been pushed to backend successfully.
                            }

                            @Override
                            public void onAPIRequestFailure(APIRequest<Like> request, APIException e) {
                                // On failure, while attached, the like is undone by decrementing
                                // the view's count and toggling the heart back.
                                Log.w(LOG_TAG, "Error occurred while attempting to send a like to the API", e);
                                try {
                                    if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                                        int localLikesCount = getLikesAmount(likes);
                                        localLikesCount--;
                                        likes.toggle();
                                        likes.setText(String.valueOf(localLikesCount));
                                    }
                                } catch (Throwable throwable) {
                                    Log.w(LOG_TAG, "Error following a failed attempt of sending a like to the API", throwable);
                                }
                            }
                        });
            } else {
                // Unliking lowers the unchecked count at once, for example 5 becomes 4, and the
                // request is sent afterwards.
                likesCount--;
                likes.setText(String.valueOf(likesCount));
                        /*
                        Send the unlike to the backend. The like count is updated optimistically;
                        if the request fails, the removed like is restored.
                         */
                API.getInstance().asyncCallRequest(new UnlikeRequest(EndPointType.CHECK_IN, checkInId),
                        new API.OnAPIAsyncResponse<Boolean>() {
                            @Override
                            public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean result) {
                                // Nothing to happen if unlike has been pushed to backend successfully.
                            }

                            @Override
                            public void onAPIRequestFailure(APIRequest<Boolean> request, APIException e) {
                                // On failure, while attached, the unlike is undone by incrementing
                                // the view's count and toggling the heart back to checked.
                                Log.w(LOG_TAG, "Error occurred while attempting to post an unlike to the API", e);
                                try {
                                    if (ContextUtils.isAttachedToNotFinishing(CheckInDetailsFragment.this)) {
                                        int localLikesCount = getLikesAmount(likes);
                                        localLikesCount++;
                                        likes.toggle();
                                        likes.setTextChecked(String.valueOf(localLikesCount));
                                    }
                                } catch (Throwable throwable) {
                                    Log.w(LOG_TAG, "Error occurred following a failed attempt to send an unlike to the API", throwable);
                                }
                            }
                        });
            }
        }
    };
}
