/*
 * Shows a pull-to-refresh list of check-ins of one type and optional subtype. When statistics are
 * given, the list also gets a header with a sign-in prompt for unsynced items and a child
 * statistics fragment. The fragment binds CheckInsSyncService through the application context.
 * Once connected, runAsyncQuery asks the service for a cursor,
 * OnQueryResultsListenerImplementation swaps it into the cursor adapter, and the adapter's
 * DataSetObserver re-runs the query when the data changes. Network loads go through loadNewest
 * (pull to refresh, profile retrieval) and loadOlder (scrolling to the end), and their listeners
 * clear mRefreshInProgress, which gates older loads. mCursor, mCursorAdapter and mSyncService are
 * shared by lifecycle methods and service callbacks, so most paths check them for null first.
 */
package com.tellalio.android.argus.insights;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.adapters.CheckInsCursorListAdapter;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.UnitDependantNumberFormatter;
import com.tellalio.android.argus.main_menu.PaidFeaturesPolicyProvider;
import com.tellalio.android.argus.mealplans.fragment.InsightOverlayDialog;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.reports.ReportsActivity;
import com.tellalio.android.argus.utils.AZB;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.instantheartrate.view.MainViewGroupNew;
import com.facebook.appevents.AppEventsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

/**
 * Built with newArguments followed by newInstance. The fragment is its own swipe-refresh listener
 * and its own profile-retrieval listener, so onRefresh and onRetrieved are called by the swipe
 * layout and by UserProfileRetriever.
 */
public class InsightsFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, UserProfileRetriever.UserRetrieveListener
{
    /**
     * Bundle keys shared by newArguments, onCreate and onSaveInstanceState, so a restored state
     * bundle can be read exactly like the original arguments.
     */
    static final String ARGUMENT_RETAIN_INSTANCE = "RetainInstance";
    static final String ARGUMENT_TYPE = "Type";
    static final String ARGUMENT_SUBTYPE = "Subtype";
    static final String ARGUMENT_STATISTICS = "Statistics";
    static final String ARGUMENT_CHECK_INS_VIEW_BINDER = "ViewBinder";
    /**
     * Argument key that decides whether the generate-report button gets a click handler or is
     * hidden.
     */
    public static final String SHOW_REPORTS = "showInsightReports";
    private static final String LOG_TAG = "InsightsFragment";
    /**
     * Tag under which the statistics child fragment is committed; addInsightStatistics looks it up
     * first so a restored child fragment is reused rather than duplicated.
     */
    private static final String FRAGMENT_TAG_STATISTICS = "Statistics";
    private static final String FRAGMENT_TAG_BLOG = "Blog";
    /**
     * Compared against "argus" in onViewCreated to pick the report subtype.
     */
    private static final String APP_IHR = "IHR";

    /**
     * List view showing the check-ins.
     * */
    private ListView mInsightsListView;

    /**
     * Pull-to-refresh layout wrapping the list.
     * */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // Service connection to the CheckInsFragmentLoader (CheckInsSyncService) service.
    private ServiceConnection mServiceConnection;
    // Service proxy of CheckInsFragmentLoader.
    private CheckInsSyncService mSyncService;

    /**
     * Bound to the looper of the thread that constructs the fragment. onRetrieved posts its
     * delayed work here, and onStop removes every callback and message queued on it.
     */
    private Handler mHandler = new Handler(Looper.myLooper());

    /**
     * Set in onViewCreated from the root view; the delayed empty-view inflation in onRetrieved
     * uses it.
     */
    Context context;
    // Listener for asynchronous check-in query results.
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mOnQueryResultsListener;
    /**
     * Receives loadOlder results; it only stops the refresh indicator.
     */
    private CheckInsSyncService.OnLoadResultsListener mOnLoadMoreResultsListener;
    /**
     * Receives loadNewest results and keeps paging while the service reports more results.
     */
    private CheckInsSyncService.OnLoadResultsListener mOnLoadNewerResultsListener;
    /**
     * Cursor owned by this fragment. It is replaced on each successful query and closed in
     * onDestroyView and onDestroy.
     */
    private CheckInsCursor mCursor;
    /**
     * Created in onViewCreated or after a query result, and dropped in onDestroyView, so a
     * retained fragment builds a new adapter for each new view.
     */
    private CheckInsCursorListAdapter mCursorAdapter;
    private CheckInListViewBinder mCheckInListViewBinder;
    /**
     * Null when the arguments carried no statistics; the list header is only built when this list
     * is non-empty.
     */
    private ArrayList<InsightsStatistic> mInsightsStatistics;
    private String mType;
    private String mSubtype;

    /**
     * Application context used for binding the sync service.
     * */
    private Context mApplicationContext;

    /*------------------------------
     * STATES
     */
    // True while the refresh indicator should be shown.
    private boolean mRefreshInProgress = true;

    /**
     * Cached value of the sync service's canLoadOlder().
     * */
    private boolean mCachedCanLoadOlder = true;
    /**
     * Whether newest list items are loaded as soon as we connect to the sync service.
     * */
    private boolean mLoadNewest = false;
    /**
     * Whether loading older items is skipped if some items are loaded already. Cleared when
     * the list is scrolled to its end and set again before older items are requested.
     * */
    private boolean mStopLoadingIfSomeAlready = true;

    /**
     * Text view of the unsynced items prompt.
     * */
    private TextView mUnsyncedItemsTextView;
    /**
     * Exists only after addInsightStatistics has built the header; refreshUnsyncedItemsPrompt does
     * nothing while it is null.
     */
    private View mUnsyncedItemsPrompt;
    /**
     * Guards against launching twice. A click sets it, and further clicks on the report button or
     * list items are ignored until onPause clears it.
     */
    private boolean insightClick = false;
    /**
     * Set by onPause only when a click was pending, and cleared in onResume. Clicks stay blocked
     * from the pause until the fragment is visible again.
     */
    private boolean onPauseCalled = false;


    /**
     * View refresh related constants are defined below.
     * */
    private static final int RECONNECT_DELAY = 1000;
    /**
     * Delay in milliseconds before the adapter and empty-view check in onRetrieved, counted from
     * when the outer runnable runs.
     */
    private static final int DELAY = 2500;

    /**
     * Container for the empty-list view; onRetrieved fills it with the binder's empty view when
     * the adapter has no rows.
     */
    private ViewGroup emptyViewContainer;
    /**
     * Read from the SHOW_OVERLAY key in onCreate. onResume shows the overlay while it is true, and
     * onPause clears it, so the overlay appears on at most one resume.
     */
    private boolean showOverlay= false;

    /**
     * Optional key; onCreate reads it only when it is present in the arguments or saved state.
     */
    private static String SHOW_OVERLAY = "ShowOverlay";
    /**
     * Packs the creation parameters into a Bundle for newInstance. Only the non-null subtype and
     * non-empty statistics are written; a missing key reads back as null in onCreate.
     */
    public static Bundle newArguments(final boolean retainInstance,
                                      final String type,
                                      @Nullable final String subtype,
                                      @Nullable final List<InsightsStatistic> statistics,
                                      final CheckInListViewBinder checkInListViewBinder,
                                      final boolean showInsightReport)
    {
        // junit Assert throws an AssertionFailedError when either value is null, so a bad call
        // fails here rather than later in onCreate.
        Assert.assertNotNull("Type cannot be null!", type);
        Assert.assertNotNull("List view binder cannot be null!", checkInListViewBinder);

        final Bundle args = new Bundle();

        args.putBoolean(ARGUMENT_RETAIN_INSTANCE, retainInstance);
        args.putString(ARGUMENT_TYPE, type);

        if (subtype != null) {
            args.putString(ARGUMENT_SUBTYPE, subtype);
        }

        // Copied into an ArrayList because putParcelableArrayList only accepts that type. An empty
        // list is left out, so the fragment then builds no statistics header.
        if (statistics != null && !statistics.isEmpty()) {
            ArrayList<InsightsStatistic> statisticArrayList = new ArrayList<>(statistics.size());

            statisticArrayList.addAll(statistics);

            args.putParcelableArrayList(ARGUMENT_STATISTICS, statisticArrayList);
        }

        // The binder travels as a Serializable, so its implementation must be serializable for the
        // bundle to be saved.
        args.putSerializable(ARGUMENT_CHECK_INS_VIEW_BINDER, checkInListViewBinder);
        args.putBoolean(SHOW_REPORTS, showInsightReport);

        return args;
    }
    /**
     * Only sets the arguments; every value is read back and checked in onCreate.
     */
    public static InsightsFragment newInstance(final Bundle args) {
        InsightsFragment insightsFragment = new InsightsFragment();

        insightsFragment.setArguments(args);
        return insightsFragment;
    }

    /**
     * Keeps the application context, which onCreate needs for bindService; the lifecycle calls
     * onAttach before onCreate.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.d(LOG_TAG, "onAttach(Activity)");
        super.onAttach(activity);

        mApplicationContext = activity.getApplicationContext();
    }

    /**
     * Reads the configuration, creates the service and query listeners, then binds the sync
     * service. Binding comes last so the connection callback finds its listeners in place.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventsLogger = AppEventsLogger.newLogger(getActivity());
        // A saved state takes precedence over the arguments. It holds the same keys because
        // onSaveInstanceState writes them under the same names.
        Bundle arguments = savedInstanceState == null ? getArguments() : savedInstanceState;

        Assert.assertNotNull("Arguments cannot be null at this point!",
                arguments);

        // With retain instance set, the fragment object and its fields survive a configuration
        // change, while its views are rebuilt through onDestroyView and onViewCreated.
        setRetainInstance(arguments.getBoolean(ARGUMENT_RETAIN_INSTANCE, false));
        if (arguments.containsKey(SHOW_OVERLAY)) {
            showOverlay = arguments.getBoolean(SHOW_OVERLAY);
        }
        mType = arguments.getString(ARGUMENT_TYPE);
        mSubtype = arguments.getString(ARGUMENT_SUBTYPE);
        mInsightsStatistics = arguments.getParcelableArrayList(ARGUMENT_STATISTICS);
        mCheckInListViewBinder = (CheckInListViewBinder) arguments.getSerializable(
                ARGUMENT_CHECK_INS_VIEW_BINDER);
        this.mShowInsightReport = arguments.getBoolean(SHOW_REPORTS);
        Assert.assertNotNull("Type cannot be null!", mType);
        Assert.assertNotNull("List view binder cannot be null!", mCheckInListViewBinder);

        // One instance of each listener is created per fragment and used for all requests.
        // onDestroy nulls them, and the callers check them for null before use.
        mOnQueryResultsListener = new OnQueryResultsListenerImplementation();
        mOnLoadMoreResultsListener = new OnLoadMoreResultsListenerImplementation();
        mOnLoadNewerResultsListener = new OnLoadNewerResultsListenerImplementation();
        mServiceConnection = new ServiceConnectionImplementation();

        // Bound through the application context, so the binding does not depend on the activity.
        // onDestroy unbinds with that same context.
        mApplicationContext.bindService(new Intent(mApplicationContext, CheckInsSyncService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT
                | Context.BIND_IMPORTANT);
    }

    /**
     * Writes back every key onCreate reads from a restored state, so a recreated fragment keeps
     * its type, subtype, statistics, binder and retain setting.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(ARGUMENT_TYPE, mType);

        if (mSubtype != null) {
            outState.putString(ARGUMENT_SUBTYPE, mSubtype);
        }

        if (mInsightsStatistics != null && !mInsightsStatistics.isEmpty()) {
            outState.putParcelableArrayList(ARGUMENT_STATISTICS, mInsightsStatistics);
        }

        outState.putSerializable(ARGUMENT_CHECK_INS_VIEW_BINDER, mCheckInListViewBinder);
        outState.putBoolean(ARGUMENT_RETAIN_INSTANCE, getRetainInstance());
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState)  {
        return inflater.inflate(R.layout.fragment_insights, container, false);
    }

    /**
     * Builds the view state in order: refresh layout, scroll listener, separators, the optional
     * header, then the adapter. The header is added before setAdapter is called.
     */
    @Override
    public void onViewCreated(final View view,
                              @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        disableBottomMarginIfNoAds();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        // Pull to refresh is only enabled while a session exists; onRefresh also checks this
        // before loading.
        mSwipeRefreshLayout.setEnabled(SessionController.getDefaultSession() != null);

        // mRefreshInProgress starts true, so the indicator shows from the first view until the
        // first newest load finishes or fails, or onRefresh finds no session.
        mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        emptyViewContainer = (ViewGroup) view.findViewById(R.id.container_list_view_no_results);
        context = view.getContext();
        mInsightsListView = (ListView) view.findViewById(R.id.list_view_insights);

        // The listener reads mSyncService at scroll time, so it can be installed before the
        // service connects.
        setUpEndlessList(mInsightsListView);

        mInsightsListView.setHeaderDividersEnabled(true);

        // A null drawable keeps the list's default divider; a custom one is drawn 1 px high.
        Drawable separatorDrawable = mCheckInListViewBinder.createSeparatorDrawable(context);

        if (separatorDrawable != null) {
            mInsightsListView.setDivider(separatorDrawable);
            mInsightsListView.setDividerHeight(1);
        }

        if (mInsightsStatistics != null && !mInsightsStatistics.isEmpty()) {
            addInsightStatistics(context);
        }

        // Keeps an adapter that still exists on a retained fragment. Otherwise it wraps mCursor,
        // which is null after onDestroyView, so the new adapter starts empty until a query result
        // arrives.
        mCursorAdapter = mCursorAdapter == null ?
                createCheckInsAdapter(mInsightsListView.getContext(), mCursor) :
                mCursorAdapter;

        // mSyncService is null until the service connects; onServiceConnected then passes the real
        // service to the adapter.
        mCursorAdapter.setCheckInsFragmentsLoader(mSyncService);
        mInsightsListView.setAdapter(mCursorAdapter);

        // The header prompt needs both a view and a connected service; this call hides or fills it
        // for the current state.
        refreshUnsyncedItemsPrompt();

        insightButton = (Button) view.findViewById(R.id.generate_report);
       if(insightButton != null)
       {
           if(mShowInsightReport) {
               // APP_IHR holds "IHR", so this comparison is false and clicks request the
               // "sleepreport" subtype.
               final String subtype = "argus".equalsIgnoreCase(APP_IHR) ?
                       "heartrate" :
                       "sleepreport";
               insightButton.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(final View v) {
                       // Only the first click runs. Later clicks are ignored until pause and
                       // resume reset the flags, as traced at insightClick and onPauseCalled.
                       if (!insightClick && !onPauseCalled) {
                           insightClick = true;
                           goToInsightReports(subtype, System.currentTimeMillis());
                       }
                   }
               });
           }
           else {
               // Without the reports argument the button is hidden and gets no click handler.
               insightButton.setVisibility(View.GONE);
           }
       }
    }

    /**
     * Runs on each resume. A premium status, or settings that are null or contain "btnMsg", set
     * the monthly-report text. Non-premium with settings lacking "btnMsg" leaves the text as it
     * is.
     */
    void setInsightText()

    {
        if (insightButton == null) {
            return;
        }

        if (!PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
            final HashMap<String, Object> settings = AZB.Get4thTab();
            if (settings != null) {
                if (settings.containsKey("btnMsg")) {
                    insightButton.setText(R.string.generate_monthly_report);
                }
            }
            else {
                insightButton.setText(R.string.generate_monthly_report);
            }
        }
        else {
            insightButton.setText(R.string.generate_monthly_report);
        }
    }

    /**
     * Refreshes the button text and the footer margin on each resume, because premium status and
     * ad policy can change while the fragment is paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        setInsightText();
        disableBottomMarginIfNoAds();
        // Re-enables clicks that were blocked since the pause that followed a click.
        onPauseCalled = false;
        if (showOverlay) {
            showOverLay(getActivity());
        }
    }

    /**
     * Turns a pending click into the onPauseCalled block. Example: click sets insightClick, the
     * started activity pauses this fragment, onPause swaps it to onPauseCalled, and onResume
     * clears it.
     */
    @Override
    public void onPause() {
        super.onPause();
        showOverlay = false;
        if (insightClick) {
            onPauseCalled = true;
            insightClick = false;
        }
    }

    /**
     * Shows a full-screen translucent dialog with no title bar, using the context it is given.
     */
    public void showOverLay(Context context) {
        InsightOverlayDialog insightOverlayDialog = new InsightOverlayDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        insightOverlayDialog.show();
    }


    /**
     * Created in onCreate from the activity; used only for the premium-selection event in
     * goToInsightReports.
     */
    AppEventsLogger mEventsLogger;

    /**
     * Premium users go straight to the reports screen for the given subtype and time. Others are
     * sent to the purchase screen, and a premium-select event is logged with parameters describing
     * where it came from.
     */
    private void goToInsightReports(final String report, final long date) {
        if (PremiumStatus.isPremium(UserProfile.getPremiumStatus())) {
            ReportsActivity.start(getContext(), report, date);
        }
        else {
            PremiumPurchaseActivity.start(getContext());
            Bundle params = new Bundle();
            // The two package-name literals differ, so this test is false and the else branch
            // supplies the screen, premium-selected and selection-screen parameters.
            if ("com.tellalio.android.argus".equalsIgnoreCase("com.tellalio.android.sleeptime")) {
                params.putString(MainViewGroupNew.SELECTION_SCREEN, "Sleep Insight Report");
            }
            else {
                params.putString(MainViewGroupNew.SCREEN, "Insight screen");
                params.putString(MainViewGroupNew.PREMIUM_SELECTED, "true");
                params.putString(MainViewGroupNew.SELECTION_SCREEN, "Go to Insight Reports");
            }
            mEventsLogger.logEvent(MainViewGroupNew.APPLICATION_PREMIUM_SELECT_EVENT, params);
        }
    }

    // Adjust list view bottom margin base on whether ad is displayed or not.
    private void disableBottomMarginIfNoAds() {
        // Does nothing before the view exists or when the layout has no footer; it is called from
        // onViewCreated, onResume and onRetrieved.
        if (getView() != null) {
            View listHeaderFooter = getView().findViewById(R.id.insights_footer);

            if (listHeaderFooter != null) {
                boolean shouldShowAds = PaidFeaturesPolicyProvider
                        .from(getActivity()).shouldShowAds();
                ViewGroup.LayoutParams layoutParams = listHeaderFooter.getLayoutParams();

                // getDimension returns pixels as a float, which is truncated to int. The footer
                // takes the with-ads height when the policy shows ads and the no-ads height
                // otherwise.
                layoutParams.height = (int) getResources().getDimension(shouldShowAds
                        ? R.dimen.insights_footer_margin_with_ads
                        : R.dimen.insights_footer_margin_with_no_ads);
                listHeaderFooter.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Adds a scroll listener which look after when list view is about to reach the
     * end count list.
     *
     * @param listView List view to set the scroll listener on.
     */
    private void setUpEndlessList(@NonNull final ListView listView) {
        // Only onScroll acts; it drives the endless list by requesting older check-ins near the
        // end.
        final AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // NO-OP
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Nothing is requested before the service connects or once it reports no older
                // items.
                if (mSyncService != null && mSyncService.canLoadOlder()) {
                    // True when the last visible row is the last row, counting header rows.
                    // Example: first 12 + visible 8 == total 20 gives true; with a total of 21 no
                    // query runs.
                    boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;

                    if (loadMore) {
                        // Requires more than one visible row, so a list showing only a single row,
                        // such as the header alone, does not start a load.
                        if (visibleItemCount > 1) {
                            // Clearing the flag makes the next onQueryResults call loadOlder even
                            // though rows already exist; that handler sets the flag back to true.
                            mStopLoadingIfSomeAlready = false;
                            runAsyncQuery(null, null);
                        }
                    }
                }
            }
        };

        listView.setOnScrollListener(listener);
    }

    /**
     * Adds insights to list view as first item.
     *
     * @param context Context to use.
     */
    private void addInsightStatistics(@NonNull final Context context) {
        // container of unsynced item view and fragment container

        final LinearLayout headerContainer = new LinearLayout(context);

        // Vertical stack of the prompt, the statistics container and the blog container, added to
        // the list as a single header row.
        headerContainer.setOrientation(LinearLayout.VERTICAL);

        // unsynced item view, always added first
        mUnsyncedItemsPrompt = LayoutInflater.from(context).inflate(
                R.layout.header_unsynced_items_prompt, headerContainer, false);

        // apply margin layout params
        final float density = context.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams promptLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // 20 dp converted to pixels and truncated, e.g. density 2.0 gives 40 px and density 1.33
        // gives 26 px.
        promptLayoutParams.topMargin = (int) (20 * density);

        mUnsyncedItemsPrompt.setLayoutParams(promptLayoutParams);

        headerContainer.addView(mUnsyncedItemsPrompt);
        mUnsyncedItemsTextView = (TextView) mUnsyncedItemsPrompt.findViewById(
                R.id.text_view_unsynced_items);

        final View signInButton = mUnsyncedItemsPrompt.findViewById(R.id.action_sign_in);

        // The sign-in view's default text color is used for both colors passed to the helper;
        // white is the fallback when the view has no color list.
        if (signInButton instanceof TextView) {
            // update color state list with the sign in view's default text color
            ColorStateList textColors = ((TextView) signInButton).getTextColors();
            int defaultColor = textColors != null ? textColors.getDefaultColor() : Color.WHITE;

            TintDrawableHelper tintDrawable = new TintDrawableHelper(context);

            textColors = tintDrawable.getDefaultColorStateList(
                    defaultColor, defaultColor, null);

            ((TextView) signInButton).setTextColor(textColors);
        }

        // The sign-in action opens authentication with skipping allowed. After sign-in, a session
        // exists and refreshUnsyncedItemsPrompt hides the prompt.
        if (signInButton != null) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AuthenticationActivity.start(context,
                            AuthenticationActivity.Params.ALLOW_SKIP);
                }
            });
        }

        // create space for header fragment
        final FrameLayout fragmentContainer = new FrameLayout(context);

        // The fixed id lets replaceFragment place the statistics fragment in this container.
        fragmentContainer.setId(R.id.list_view_header);

        final LinearLayout.LayoutParams headerFragmentLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        fragmentContainer.setLayoutParams(headerFragmentLayoutParams);
        headerContainer.addView(fragmentContainer);

        // create space for blog header fragment
        final FrameLayout blogContainer = new FrameLayout(context);

        // A second fixed-id slot stacked under the statistics container.
        blogContainer.setId(R.id.list_view_header_blog);

        final LinearLayout.LayoutParams headerBlogLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        blogContainer.setLayoutParams(headerBlogLayoutParams);
        headerContainer.addView(blogContainer);

        // Header rows are children of the ListView, so they need AbsListView layout params rather
        // than LinearLayout params.
        final AbsListView.LayoutParams headerContainerLayoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);

        headerContainer.setLayoutParams(headerContainerLayoutParams);
        // Added before onViewCreated calls setAdapter, which makes the list wrap the adapter in a
        // HeaderViewListAdapter.
        mInsightsListView.addHeaderView(headerContainer);

        // use or create statistics fragment
        Fragment fragment = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_STATISTICS);

        // Only a new fragment gets arguments; a fragment found by tag keeps the arguments it was
        // created with.
        if (fragment == null) {
            fragment = new InsightsStatisticsFragment();

            // The filter callback links the child to this fragment: a chosen range is forwarded to
            // runAsyncQuery.
            final Bundle arguments = InsightsStatisticsFragment.newArguments(
                    false,
                    mType,
                    mSubtype,
                    mInsightsStatistics,
                    new HandleFilterationListener() {
                        @Override
                        public void filterData(final Long from, final Long to) {
                            // Both bounds are forwarded unchanged; a null bound is passed on as
                            // null.
                            runAsyncQuery(from, to);
                        }
                    });

            fragment.setArguments(arguments);
        }

        // The replace runs even for a found fragment, so the statistics container always ends up
        // holding this one under the statistics tag.
        replaceFragment(fragment, R.id.list_view_header, FRAGMENT_TAG_STATISTICS);

        setupArticles();
    }

    private void setupArticles() {
    }

    /**
     * Replaces the content of a container with the given fragment using the child
     * fragment manager.
     *
     * @param fragment    the fragment to show
     * @param containerId the id of the container view
     * @param tag         tag to give the fragment
     */
    private void replaceFragment(@NonNull Fragment fragment, int containerId,
                                 @NonNull String tag) {
        // Uses the child fragment manager, so header fragments follow this fragment's lifecycle.
        FragmentTransaction fragmentTransaction =
                getChildFragmentManager().beginTransaction();

        fragmentTransaction.replace(containerId, fragment, tag);
        // commit queues the transaction, so the child fragment is attached after this method
        // returns.
        fragmentTransaction.commit();
    }

    /**
     * Drops every view reference so callbacks arriving later see null and skip view work. The
     * adapter and cursor are also released because a retained fragment outlives its view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSwipeRefreshLayout = null;
        mInsightsListView = null;
        mUnsyncedItemsTextView = null;
        mUnsyncedItemsPrompt = null;

        // The observer is muted while the cursor is detached, so the change notification does not
        // start a new query for a view being destroyed.
        if (mCursorAdapter != null) {
            mIgnoreOnDataSetChanged = true;
            mCursorAdapter.changeCursor(null);
            mIgnoreOnDataSetChanged = false;
        }

        mCursorAdapter = null;

        // Closed here because the next onViewCreated builds a new adapter and needs a fresh query.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }

        mCursor = null;
    }

    /**
     * Ends the service relationship in order: close the cursor, remove the pending-count listener
     * while the service reference still exists, unbind, then null the shared references.
     */
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        super.onDestroy();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }

        mCursor = null;

        if (mSyncService != null) {
            mSyncService.removeOnPendingSyncCheckInsCountListener(
                    mOnPendingSyncCheckInsCountListener);
        }

        // Unbinds with the same application context used in onCreate.
        mApplicationContext.unbindService(mServiceConnection);

        // With mServiceConnection null, a late connect callback stores nothing and a disconnect
        // callback does not rebind.
        mSyncService = null;
        mServiceConnection = null;
        mOnQueryResultsListener = null;
        mOnLoadMoreResultsListener = null;
        mOnLoadNewerResultsListener = null;
    }

    /**
     * Fetches the profile on every start; onRetrieved then schedules the list refresh.
     */
    @Override
    public void onStart() {
        Log.d(LOG_TAG, "onStart()");
        super.onStart();

        UserProfileRetriever retriever = new UserProfileRetriever();

        retriever.setRetrieveListener(this);
        retriever.retrieveCurrentProfile();
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "onStop()");
        super.onStop();

        // Cancels the delayed onRetrieved work if it has not run yet.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The prompt is shown only when there is no session and the service is connected. The text is
     * built by the binder from the service's pending count. In every other case the prompt is
     * hidden.
     */
    private void refreshUnsyncedItemsPrompt() {
        if (mUnsyncedItemsPrompt != null) {
            Session session = SessionController.getDefaultSession();

            // Signed-in users sync their check-ins, so the prompt is shown only while no session
            // exists.
            if (session == null && mSyncService != null) {
                if (mUnsyncedItemsTextView != null) {
                    int unsyncedItemsCount = mSyncService.getPendingCheckInsCount();
                    CharSequence messageText = mCheckInListViewBinder
                            .getUnsyncedItemsText(mUnsyncedItemsTextView.getContext(),
                                    unsyncedItemsCount);

                    mUnsyncedItemsTextView.setText(messageText);
                }

                // The visibility is compared before setting it, so repeated calls do not set an
                // unchanged value again.
                if (mUnsyncedItemsPrompt.getVisibility() != View.VISIBLE) {
                    mUnsyncedItemsPrompt.setVisibility(View.VISIBLE);
                }
            } else if (mUnsyncedItemsPrompt.getVisibility() != View.GONE) {
                mUnsyncedItemsPrompt.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Loads the newest check-ins from the sync service, or stops the refresh indicator
     * when there is no session.
     * */

    @Override
    public void onRefresh() {
        Log.d(LOG_TAG, "onRefresh()");

        // The fields are copied to locals because onDestroy and the disconnect callback can null
        // them.
        final CheckInsSyncService syncService = mSyncService;
        final CheckInsSyncService.OnLoadResultsListener resultsListener =
                mOnLoadNewerResultsListener;

        // Without a session nothing is loaded. mRefreshInProgress goes false, which also lets
        // onQueryResults start older loads.
        if (SessionController.getDefaultSession() == null) {
            mRefreshInProgress = false;

            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        } else {
            // Before the service connects, a refresh request does nothing.
            if (syncService != null && resultsListener != null) {
                if (mSwipeRefreshLayout != null && !mSwipeRefreshLayout.isRefreshing()) {
                    // The indicator is only turned on when it is off and a refresh is still marked
                    // in progress; a swipe gesture has already turned it on.
                    mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
                }

                // Results go to the newer-results listener, which calls loadNewest again while the
                // results report more.
                syncService.loadNewest(resultsListener);
            }
        }
    }

    /**
     * Runs check ins query for the given range bounds.
     *
     * @param fromEpoch First filter bound.
     * @param toEpoch   Second filter bound.
     */
    private void runAsyncQuery(final Long fromEpoch, final Long toEpoch) {
        // Both fields are copied to locals so that a concurrent null-out does not change them
        // between the check and the call.
        final CheckInsSyncService syncService = mSyncService;
        final CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>
                queryResultsListener = mOnQueryResultsListener;

        if (syncService != null && queryResultsListener != null) {
            Log.d(LOG_TAG, "runAsyncQuery() executed");

            // Records the service's answer at query time.
            mCachedCanLoadOlder = syncService.canLoadOlder();

            // Null bounds mean an unfiltered query. Only the statistics filter passes a range; the
            // scroll listener, the retry path and the data observer pass null for both bounds.
            syncService.queryCheckInsByTypeAsynchronously(mType, mSubtype, fromEpoch,
                    toEpoch, queryResultsListener);
        }
    }

    /**
     * Adapters are only created here, so each one gets mDataSetObserver registered.
     */
    private CheckInsCursorListAdapter createCheckInsAdapter(Context context,
                                                            CheckInsCursor checkInsCursor) {
        CheckInsCursorAdapter checkInsCursorAdapter =
                new CheckInsCursorAdapter(context, checkInsCursor);

        if (!checkInsCursorAdapter.getEmptyView() && emptyViewContainer.getParent() != null) {
            mInsightsListView.removeView(emptyViewContainer);
        }

        // Changes or invalidations on this adapter then re-run the query unless
        // mIgnoreOnDataSetChanged is set.
        checkInsCursorAdapter.registerDataSetObserver(mDataSetObserver);
        return checkInsCursorAdapter;
    }

    /**
     * The profile result is applied after a delay: the list is redrawn, a newest load starts, the
     * prompt is refreshed, statistic units are updated, and a later pass attaches the adapter and
     * empty view.
     */
    @Override
    public void onRetrieved(final UserProfile userProfile) {
        // Posted on mHandler for RECONNECT_DELAY (1000 ms), so onStop can drop it if the fragment
        // stops first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                if(mInsightsListView != null)
                {
                    mInsightsListView.invalidateViews();
                }

                final CheckInsSyncService syncService = mSyncService;
                final CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> queryResultsListener = mOnQueryResultsListener;
                // A separate Handler on the current looper runs the adapter check DELAY (2500 ms)
                // later, about 3500 ms after the profile arrives.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mCursorAdapter != null) {
                            // The empty view is added only when the adapter has no rows at that
                            // moment and the list has none yet. The adapter is set on the list only
                            // if the list does not already show it.
                            if (mCursorAdapter.getCount() == 0
                                    && mInsightsListView.getEmptyView() != emptyViewContainer) {
                                View view = mCheckInListViewBinder.createListEmptyView(LayoutInflater.from(context), emptyViewContainer);

                                emptyViewContainer.addView(view);
                                mInsightsListView.setEmptyView(emptyViewContainer);
                            }

                            // Because of the header, getAdapter can return a
                            // HeaderViewListAdapter, so it is unwrapped before the comparison;
                            // otherwise the adapter would be set again on every pass.
                            ListAdapter currentAdapter = mInsightsListView.getAdapter();

                            if (currentAdapter instanceof HeaderViewListAdapter) {
                                currentAdapter = ((HeaderViewListAdapter) currentAdapter)
                                        .getWrappedAdapter();
                            }

                            // Reattaches the adapter when the list shows a different one, e.g. an
                            // adapter created in onQueryResults that was never set on the list.
                            if (currentAdapter != mCursorAdapter) {
                                mInsightsListView.setAdapter(mCursorAdapter);
                            }
                        }
                    }
                }, DELAY);

                // Uses the values copied when the outer runnable started; with both present,
                // onRefresh starts a newest load at once.
                if (syncService != null && queryResultsListener != null) {
                    mLoadNewest = false;
                    onRefresh();
                }

                refreshUnsyncedItemsPrompt();

                // Null when no statistics were given; otherwise each statistic's formatter is
                // checked.
                if (mInsightsStatistics != null) {
                    for (InsightsStatistic statistic : mInsightsStatistics) {
                        NumberFormatter numberFormatter = statistic.getValueFormatter();

                        // Only unit-dependent formatters are updated, so statistic values follow
                        // the retrieved profile's units; other formatters are left unchanged.
                        if (numberFormatter instanceof UnitDependantNumberFormatter) {
                            ((UnitDependantNumberFormatter)numberFormatter)
                                    .setUnitsType(userProfile.getUnitsOrDefault());
                        }
                    }
                }
            }
        }, RECONNECT_DELAY);

        // Runs at once rather than inside the delayed work, so the footer height is updated on
        // every retrieval.
        disableBottomMarginIfNoAds();
    }

    /**
     * Callback handling user's request to refresh everything in insights view depending
     * on provided filter range.
     */
    public interface HandleFilterationListener { void filterData(Long startFilterDate, Long endFilterDate); }

    private boolean mShowInsightReport = false;
    /**
     * Registered on each adapter by createCheckInsAdapter; both a change and an invalidation lead
     * to the same re-query check.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            reQueryIfPossible();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            reQueryIfPossible();
        }

        private void reQueryIfPossible() {
            // Re-queries only when the change did not come from the fragment's own cursor swap and
            // both an adapter and a cursor exist.
            if (!mIgnoreOnDataSetChanged && mCursorAdapter != null && mCursor != null) {
                runAsyncQuery(null, null);
            }
        }
    };
    /**
     * Looked up in onViewCreated; setInsightText does nothing while it is null.
     */
    private Button insightButton;

    // Listener to be called when sync service's pending check-ins count changes.
    private final CheckInsSyncService.OnPendingSyncCheckInsCountListener
            mOnPendingSyncCheckInsCountListener =
            new CheckInsSyncService.OnPendingSyncCheckInsCountListener() {
                @Override
                public void onPendingSyncCheckInsCountChanged(int unSyncedCheckInsCount) {
                    // The count passed in is not used; the prompt reads the current count from the
                    // service itself.
                    refreshUnsyncedItemsPrompt();
                }
            };
    /**
     * Set only around changeCursor calls made by the fragment, so observer callbacks raised during
     * the swap do not re-query.
     */
    private boolean mIgnoreOnDataSetChanged = false;

    /**
     * Stores the service proxy and wires it to the adapter and the pending-count listener. An
     * unexpected disconnect clears it and rebinds while the fragment is alive.
     */
    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");
            // A null connection means onDestroy already ran, so a late connection is ignored.
            if (mServiceConnection != null) {
                final CheckInsSyncService syncService =
                        ((CheckInsSyncServiceBinder) binder).getService();
                mSyncService = syncService;
                if (syncService != null) {
                    syncService.addOnPendingSyncCheckInsCountListener(
                            mOnPendingSyncCheckInsCountListener);
                }

                // The adapter receives the proxy a second time from the binder; the value is the
                // same one stored in mSyncService.
                if (mCursorAdapter != null) {
                    mCursorAdapter.setCheckInsFragmentsLoader(
                            ((CheckInsSyncServiceBinder) binder).getService());
                }

                // A query starts only when no cursor exists yet, e.g. on first creation or after
                // onDestroyView closed the cursor.
                if (mCursor == null) {
                    runAsyncQuery(null, null);
                }

                final CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>
                        queryResultsListener = mOnQueryResultsListener;

                // mLoadNewest starts false and is cleared before each use, so this refresh only
                // runs when a caller has set it.
                if (mLoadNewest && syncService != null && queryResultsListener != null) {
                    mLoadNewest = false;
                    InsightsFragment.this.onRefresh();
                }

                refreshUnsyncedItemsPrompt();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");
            // Clearing the field makes the scroll listener, onRefresh and runAsyncQuery skip their
            // work until the service reconnects.
            mSyncService = null;

            if (mCursorAdapter != null) {
                mCursorAdapter.setCheckInsFragmentsLoader(null);
            }

            // Rebinds only while the fragment is alive; onDestroy nulls mServiceConnection.
            if (mServiceConnection != null) {
                mApplicationContext.bindService(new Intent(mApplicationContext,
                                CheckInsSyncService.class), mServiceConnection,
                        Context.BIND_AUTO_CREATE 
                                | Context.BIND_ABOVE_CLIENT
                                | Context.BIND_IMPORTANT);
            }
        }
    }

    /**
     * Success and failure are treated the same: the refresh state ends and the indicator is
     * hidden; the rows themselves come back through the query path.
     */
    private class OnLoadMoreResultsListenerImplementation implements CheckInsSyncService.OnLoadResultsListener {
        private void updateRefreshInProgress() {
            mRefreshInProgress = false;

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
            }
        }

        @Override
        public void onLoadResultsSuccess(CheckInsRequest request, CheckIns loadResults) {
            updateRefreshInProgress();
        }

        @Override
        public void onLoadResultsFailure(CheckInsRequest request, APIException exception) {
            updateRefreshInProgress();
        }
    }

    /**
     * Pages through newest results by calling loadNewest again while the service reports more.
     * When paging ends, it makes sure a cursor exists and stops the indicator.
     */
    private class OnLoadNewerResultsListenerImplementation implements CheckInsSyncService.OnLoadResultsListener {
        private void updateRefreshInProgress() {
            mRefreshInProgress = false;

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
            }
        }

        @Override
        public void onLoadResultsSuccess(CheckInsRequest request, CheckIns loadResults) {
            final CheckInsSyncService syncService = mSyncService;

            // Passing this same listener keeps the chain going until hasMore is false or the
            // service disconnects.
            if (syncService != null && loadResults != null && loadResults.hasMore()) {
                syncService.loadNewest(this);
            } else {
                // The query runs only without a cursor; an existing cursor is expected to be
                // refreshed through the adapter's observer.
                if (mCursor == null) {
                    runAsyncQuery(null, null);
                }

                updateRefreshInProgress();
            }
        }

        @Override
        public void onLoadResultsFailure(CheckInsRequest request, APIException exception) {
            updateRefreshInProgress();
        }
    }

    /**
     * Handles every cursor query result. A null result is retried; a cursor is placed into the
     * adapter and may trigger a load of older rows from the service.
     */
    private class OnQueryResultsListenerImplementation implements CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> {
        /**
         * Counts consecutive failures. It is reset by any non-null cursor and shared by every
         * query, because one listener instance is used.
         */
        private int mRetryCount = 0;

        @Override
        public void onQueryResults(final CheckInsCursor cursor) {
            if (cursor == null) { // failed re-run query for few times
                // At most three retries in a row: counts 0, 1 and 2 retry, and at 3 the failure is
                // dropped until a later query succeeds.
                if (mRetryCount < 3) {
                    runAsyncQuery(null, null);
                    mRetryCount++;
                }
            } else {
                mRetryCount = 0;
                mCursor = cursor;

                // The observer is muted during the swap so any change notification it raises does
                // not re-run the query in a loop.
                if (mCursorAdapter != null) {
                    mIgnoreOnDataSetChanged = true;
                    mCursorAdapter.changeCursor(mCursor);
                    mIgnoreOnDataSetChanged = false;
                    refreshUnsyncedItemsPrompt();

                } else if (mInsightsListView != null) {
                    // Builds a fresh adapter around the cursor; it is not set on the list here.
                    mCachedCanLoadOlder = true;

                    mCursorAdapter = createCheckInsAdapter(
                            mInsightsListView.getContext(), mCursor);

                    refreshUnsyncedItemsPrompt();
                } else {
                    // With no view to show it, the cursor is closed and dropped; onViewCreated
                    // later starts from an adapter with no cursor.
                    if (!mCursor.isClosed()) {
                        mCursor.close();
                    }
                    mCursor = null;
                }

                // load older check ins from the service when more were requested or
                // nothing is loaded yet.
                if (!mRefreshInProgress && mCursor != null && (!mStopLoadingIfSomeAlready ||
                        mCursor.getCount() <= 0)) {
                    // Restoring the flag means later results load nothing more until the list is
                    // scrolled to the end again. Example: an empty cursor with the flag true still
                    // loads, because its count is 0.
                    mStopLoadingIfSomeAlready = true;

                    final CheckInsSyncService syncService = mSyncService;

                    if (syncService != null) {
                        // The service is asked again right before loading, since its answer may
                        // have changed since the query was sent.
                        mCachedCanLoadOlder = syncService.canLoadOlder();

                        if (mCachedCanLoadOlder) {
                            if (mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(mRefreshInProgress);
                            }

                            syncService.loadOlder(mOnLoadMoreResultsListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cursor adapter rendering check-ins with the fragment's list view binder.
     * */
    private class CheckInsCursorAdapter extends CheckInsCursorListAdapter {
        private LayoutInflater mLayoutInflater;

        /**
         * The inflater comes from the same context as the list, so rows are inflated with the
         * list's theme.
         */
        public CheckInsCursorAdapter(Context context, CheckInsCursor cursor) {
            super(context, cursor);
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Reuses rows through the tag. Only new rows get a holder and the shared click listener,
         * and every bind updates the holder's position so clicks read the current row.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            CheckInListViewBinder.CheckInViewHolder checkInViewHolder;

            if (view == null) {
                checkInViewHolder = mCheckInListViewBinder.createView(
                        mLayoutInflater, viewGroup);

                // The holder stored on the root view is how both recycling and the click listener
                // find it again.
                checkInViewHolder.rootView.setTag(checkInViewHolder);
                checkInViewHolder.rootView.setOnClickListener(mOnItemClickListener);
            } else {
                checkInViewHolder = (CheckInListViewBinder.CheckInViewHolder)view.getTag();
            }

            // Recycled rows change position, so the position is reset on every bind.
            checkInViewHolder.setPosition(i);

            ICheckIn checkIn = getItem(i);
            mCheckInListViewBinder.renderView(checkIn, checkInViewHolder);
            return checkInViewHolder.rootView;
        }

        /**
         * A single listener instance is shared by all rows; the clicked row is found from the
         * holder on the view's tag.
         */
        private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CheckInListViewBinder.CheckInViewHolder viewHolder =
                        (CheckInListViewBinder.CheckInViewHolder) v.getTag();

                // Uses the fragment's current adapter and the same click guard as the report
                // button, so only one detail screen opens per pause/resume cycle.
                if (mCursorAdapter != null && !insightClick && !onPauseCalled) {
                    insightClick = true;
                    ICheckIn checkIn = mCursorAdapter.getItem(viewHolder.getPosition());

                    if (checkIn != null) {
                        CheckinDetailActivity.start(checkIn);
                    }
                }
            }
        };
    }
}
