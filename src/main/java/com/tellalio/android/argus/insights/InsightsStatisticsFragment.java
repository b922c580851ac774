/*
 * Shows a row of check-in statistics for a selected time span (week, month, year or all time) and
 * lets the user step to earlier or later spans. The statistics, type and optional subtype come in
 * through the bundle from newArguments, or from the saved state, and onCreate binds to
 * CheckInsSyncService. Once the service is connected, each span change, arrow click or check-in
 * database change calls runAsyncQueryStatistics, which disables the controls, schedules a delayed
 * progress page and asks the service for numbers. The results arrive in
 * OnStatisticsQueryResultsListenerImplementation, which stores them and calls refreshResultsViews
 * to format the values, re-enable the controls and switch back to the statistics page. A weakly
 * held OnTimeSpanRangeChangedListener, by default the host activity, can veto span changes and
 * style the span checkables, while premium updates and profile retrieval redraw the views.
 */
package com.tellalio.android.argus.insights;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.UnitDependantNumberFormatter;
import com.tellalio.android.argus.db.ObjectDatabase;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.span_range.MonthSpanRangeController;
import com.tellalio.android.argus.utils.span_range.OnTimeSpanRangeChangedListener;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;
import com.tellalio.android.argus.utils.span_range.TimeSpanRangeController;
import com.tellalio.android.argus.utils.span_range.WeekSpanRangeController;
import com.tellalio.android.argus.utils.span_range.YearSpanRangeController;

import hell.layouts.CheckablesGroup;
import hell.views.Checkable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apmem.tools.layouts.FlowLayout;

public class InsightsStatisticsFragment extends Fragment implements PremiumStatusHandler.PremiumWatcher, UserProfileRetriever.UserRetrieveListener {

    /**
     * Set to true by a span checkable change so that canEnterSpanRange accepts the change even
     * when no user is logged in; canEnterSpanRange clears it on any call that takes its accepting
     * branch.
     */
    private boolean clicked = false;
    /**
     * Read only in onViewCreated, so the setter affects the arrow icons only if it is called
     * before the view is created.
     */
    private boolean addTintToDateSelector = true;
    /**
     * Placeholder for a statistic that has no result at its index, or whose result is null.
     */
    private static final CharSequence EMPTY_STAT = "⋅⋅⋅";

    public void setAddTintToDateSelector(boolean addTintToDateSelector) {
        this.addTintToDateSelector = addTintToDateSelector;
    }

    /**
     * Views of one inflated statistic item; the holder at index i shows mStatistics[i].
     */
    private static class StatisticViewHolder {

        public final View containerView;
        public final TextView titleTextView;
        public final TextView valueTextView;

        public StatisticViewHolder(View containerView, TextView titleTextView, TextView valueTextView) {
            this.containerView = containerView;
            this.titleTextView = titleTextView;
            this.valueTextView = valueTextView;
        }
    }

    private static final String LOG_TAG = "InsightsStatisticsFragment";

    /**
     * Child indices of mInsightsViewSwitcher: 0 is the statistics page and 1 is the progress page.
     */
    private static final int HEADER_PAGE_STATISTICS = 0;
    private static final int HEADER_PAGE_PROGRESS_BAR = 1;

    /**
     * Static, so every instance shares it and each newArguments call replaces it; it is not put
     * into the bundle and is not restored from saved state.
     */
    private static InsightsFragment.HandleFilterationListener mListener;

    /**
     * Each key is used both in the arguments bundle and in the saved state, so onCreate can read
     * from either one.
     */
    static final String ARGUMENT_RETAIN_INSTANCE = "RetainInstance";
    static final String ARGUMENT_STATISTICS = "Statistics";
    static final String ARGUMENT_TYPE = "Type";
    static final String ARGUMENT_SUBTYPE = "Subtype";
    /**
     * Root of the inflated layout; isFragmentVisible checks it for visibility.
     */
    private View view;

    /**
     * Bound to the looper of the thread that constructs the fragment; it only posts and cancels
     * the delayed progress runnable.
     */
    private Handler mMainThreadHandler = new Handler();

    /**
     * Type is required (asserted), while subtype and statistics are optional: a null subtype, and
     * a null or empty list, leave their keys out of the bundle. The list is copied into an
     * ArrayList because putParcelableArrayList takes only that type. Example: newArguments(true,
     * "t", null, emptyList, l) yields a bundle holding RetainInstance=true and Type="t", and
     * stores l in the static listener.
     */
    public static Bundle newArguments(boolean retainInstance, String type, String subtype, List<InsightsStatistic> statistics, InsightsFragment.HandleFilterationListener listener) {
        Assert.assertNotNull("Type cannot be null!", type);
        final Bundle arguments = new Bundle();
        arguments.putBoolean(ARGUMENT_RETAIN_INSTANCE, retainInstance);
        arguments.putString(ARGUMENT_TYPE, type);
        mListener = listener;

        if (subtype != null)
            arguments.putString(ARGUMENT_SUBTYPE, subtype);

        if (statistics != null && !statistics.isEmpty()) {
            final ArrayList<InsightsStatistic> statisticsArrayList = new ArrayList(statistics.size());
            statisticsArrayList.addAll(statistics);
            arguments.putParcelableArrayList(ARGUMENT_STATISTICS, statisticsArrayList);
        }

        return arguments;
    }

    private UserProfile mUserProfile;

    private Context mApplicationContext;
    private ViewSwitcher mInsightsViewSwitcher;
    private CheckablesGroup mSpansGroup;
    private ViewGroup mSpanRangeContainer;
    private FlowLayout mItemsLayout;
    private StatisticViewHolder[] mStatisticViewHolders;
    private ImageButton mPrevSpanRangeImageButton;
    private ImageButton mNextSpanRangeImageButton;
    private TextView mDisplayedSpanRangeTextView;
    /**
     * Held weakly so the fragment does not keep the listener alive; every reader treats a cleared
     * reference the same way as having no listener.
     */
    private WeakReference<OnTimeSpanRangeChangedListener> mWeakListener;
    /**
     * Maps a checkable id to its controller. Only week, month and year have entries, so a lookup
     * of checkable_span_all returns null, and a null controller means all time: there is no range,
     * null timestamps are sent, and the range row is hidden.
     */
    private Map<Integer, TimeSpanRangeController> mCachedControllers;
    private TimeSpanRangeController mTimeSpanRangeController;
    private ServiceConnection mServiceConnection;
    private CheckInsSyncService mSyncService;
    private InsightsStatistic[] mStatistics;
    /**
     * Last query results, matched by index to mStatistics; it may be shorter than mStatistics or
     * contain nulls.
     */
    private Number[] mLastResults;
    private CheckInsSyncService.OnQueryResultsListener<Number[]> mOnStatisticsQueryResultsListener;
    private String mType, mSubtype;

    @Override
    public void onAttach(Activity activity) {
        Log.d(LOG_TAG, "onAttach(Activity)");
        super.onAttach(activity);
        mApplicationContext = activity.getApplicationContext();
        // An activity that implements the listener interface is registered automatically; others
        // can call the setter.
        if (activity instanceof OnTimeSpanRangeChangedListener) {
            setOnInsightStatisticsFragmentSpanRangeControllerChangeListener((OnTimeSpanRangeChangedListener) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is read first because onSaveInstanceState writes the same keys, including
        // the retain flag.
        final Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
        Assert.assertNotNull("Arguments cannot be null!", arguments);
        setRetainInstance(arguments.getBoolean(ARGUMENT_RETAIN_INSTANCE, false));

        final ArrayList<InsightsStatistic> statistics = arguments.getParcelableArrayList(ARGUMENT_STATISTICS);
        // newArguments() omits the list when it is null or empty
        mStatistics = new InsightsStatistic[statistics != null ? statistics.size() : 0];
        if (statistics != null)
            statistics.toArray(mStatistics);
        // Subtype may be null, since both newArguments and onSaveInstanceState leave it out when
        // it is absent.
        mType = arguments.getString(ARGUMENT_TYPE);
        mSubtype = arguments.getString(ARGUMENT_SUBTYPE);
        mCachedControllers = new HashMap<Integer, TimeSpanRangeController>();
        mCachedControllers.put(R.id.checkable_span_week, new WeekSpanRangeController());
        mCachedControllers.put(R.id.checkable_span_month, new MonthSpanRangeController());
        mCachedControllers.put(R.id.checkable_span_year, new YearSpanRangeController());
        // Week is the starting controller, but onViewCreated always calls
        // setupSpanRangeController, which may replace it with null or another span.
        mTimeSpanRangeController = mCachedControllers.get(R.id.checkable_span_week);
        mOnStatisticsQueryResultsListener = new OnStatisticsQueryResultsListenerImplementation();
        mServiceConnection = new ServiceConnectionImplementation();
        // Binds through the application context, which onAttach stored; onDestroy unbinds with
        // that same context and connection.
        mApplicationContext.bindService(new Intent(mApplicationContext, CheckInsSyncService.class), mServiceConnection, Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The logged-in profile is fetched again on every resume; onRetrieved stores it and
        // redraws with its unit type.
        final UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        userProfileRetriever.retrieve(UserProfileSources.LOGGED);
        // Has effect only while the fragment is visible and a listener is still registered.
        setupSpanRangeViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGUMENT_TYPE, mType);

        if (mSubtype != null)
            outState.putString(ARGUMENT_SUBTYPE, mSubtype);

        // mStatistics is never null after onCreate, so the list key is always written, even when
        // the list is empty.
        final ArrayList<InsightsStatistic> statistics = new ArrayList(mStatistics.length);
        Collections.addAll(statistics, mStatistics);
        outState.putParcelableArrayList(ARGUMENT_STATISTICS, statistics);
        outState.putBoolean(ARGUMENT_RETAIN_INSTANCE, getRetainInstance());
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        super.onDestroy();

        // The change listener is removed before unbinding; mSyncService is null if the service
        // never connected.
        if (mSyncService != null)
            mSyncService.removeOnCheckInsChangeListener(mOnCheckInOnDatabaseChangeListener);

        mApplicationContext.unbindService(mServiceConnection);
        // Clearing mServiceConnection tells ServiceConnectionImplementation that the fragment is
        // gone, so any later callback neither sets up the service nor rebinds.
        mSyncService = null;
        mServiceConnection = null;
    }

    @Override
    public void onDetach() {
        // Balances addPremiumObserver in onViewCreated.
        PremiumStatusHandler.removePremiumObserver(this);
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_insights_statistics, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mInsightsViewSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher_statistics);
        mSpansGroup = (CheckablesGroup) view.findViewById(R.id.checkables_group_insights_statistic_spans);
        mSpanRangeContainer = (ViewGroup) view.findViewById(R.id.container_span_range);
        PremiumStatusHandler.addPremiumObserver(this);
        setupSpanRangeViews();
        TimeSpanRangeController timeSpanRangeController = null;
        boolean applySelectionChangedToView = false;

        // When no span checkable is checked (id -1), week, month and year are tried in that order,
        // and the first one canEnterSpanRange accepts becomes the controller. If none is accepted,
        // checkable_span_all is checked and the controller stays null. Example: logged out with
        // clicked false, all three checks fail, so "all" is checked. The chosen checkable is also
        // disabled so it cannot be picked again.
        if (mSpansGroup.getCheckedId() == -1) {
            int checkaableId = R.id.checkable_span_all;

            for (int checkableIdToCheck : new int[]{R.id.checkable_span_week, R.id.checkable_span_month, R.id.checkable_span_year}) {
                final TimeSpanRangeController checkedController = mCachedControllers.get(checkableIdToCheck);

                if (canEnterSpanRange(checkedController)) {
                    timeSpanRangeController = checkedController;
                    checkaableId = checkableIdToCheck;
                    applySelectionChangedToView = true;
                    break;
                }
            }

            final View checkableView = mSpansGroup.findViewById(checkaableId);
            ((Checkable) checkableView).setChecked(true);
            checkableView.setEnabled(false);
        }

        // forced=true makes the controller assignment and query happen even if the controller did
        // not change. When a checkable was already checked, timeSpanRangeController is still null
        // here, so the controller becomes null (all time). The listener is notified only when a
        // ranged span was chosen above. Before the service connects, the query is a no-op, and
        // onServiceConnected runs it later.
        setupSpanRangeController(timeSpanRangeController, applySelectionChangedToView, true);

        mSpansGroup.setOnItemCheckedChangeListener(new CheckablesGroup.OnItemCheckedChangeListener() {
            // Suppresses the onCheckedChanged callbacks that handleCheckablesState triggers itself
            // through setChecked.
            private boolean ignoreCheckedChange = false;

            // Makes checkedId the single checked and disabled item and every other item enabled
            // and unchecked, touching only views whose state differs.
            private void handleCheckablesState(CheckablesGroup group, int checkedId) {
                ignoreCheckedChange = true;

                for (Checkable checkable : group.getCheckables()) {
                    final View checkableView = (View) checkable;
                    final boolean enabled = checkableView.getId() != checkedId;

                    if (checkableView.isEnabled() != enabled)
                        checkableView.setEnabled(enabled);

                    if (checkable.isChecked() == enabled)
                        checkable.setChecked(!enabled);
                }

                ignoreCheckedChange = false;
            }

            @Override
            public void onCheckedChanged(CheckablesGroup group, int checkedId) {
                if (!ignoreCheckedChange) {
                    final TimeSpanRangeController newController = mCachedControllers.get(checkedId);

                    // Lets canEnterSpanRange accept a user selection while logged out; the
                    // listener can still refuse it.
                    clicked = true;
                    boolean canEnterSpanRange = canEnterSpanRange(newController);
                    if (canEnterSpanRange) {
                        handleCheckablesState(group, checkedId);
                        setupSpanRangeController(newController, true, false);
                    } else {
                        // The map has no entry for "all", so this is null, and
                        // checkableIdForSpanRangeController(null) returns checkable_span_all. The
                        // refused selection therefore falls back to "all" in the checkables only,
                        // and mTimeSpanRangeController and the displayed results stay as they
                        // were.
                        TimeSpanRangeController newDefaultController = mCachedControllers.get(R.id.checkable_span_all);
                        handleCheckablesState(group, checkableIdForSpanRangeController(newDefaultController));
                    }
                }
            }
        });
        mPrevSpanRangeImageButton = (ImageButton) view.findViewById(R.id.image_button_prev_span_range);
        mNextSpanRangeImageButton = (ImageButton) view.findViewById(R.id.image_button_next_span_range);

        TintDrawableHelper drawableHelper = new TintDrawableHelper(view.getContext());
        int color = drawableHelper.getControlNormalColor();
        Drawable tinted = null;
        // With tint, both arrows are drawn in the theme's normal control color; otherwise the
        // plain mask drawables are used.
        if (addTintToDateSelector) {
            tinted = drawableHelper.getControlDrawable(color, color, null, R.drawable.action_arrow_left_mask);
            mPrevSpanRangeImageButton.setImageDrawable(tinted);

            tinted = drawableHelper.getControlDrawable(color, color, null, R.drawable.action_arrow_right_mask);
            mNextSpanRangeImageButton.setImageDrawable(tinted);
        } else {
            mPrevSpanRangeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.action_arrow_left_mask));
            mNextSpanRangeImageButton.setImageDrawable(getResources().getDrawable(R.drawable.action_arrow_right_mask));
        }

        mDisplayedSpanRangeTextView = (TextView) view.findViewById(R.id.text_view_displayed_span_range);

        // The query runs again only when the controller reports that it moved; with no controller
        // (all time) the click does nothing.
        mPrevSpanRangeImageButton.setOnClickListener(prevSpanClick -> {
            if (mTimeSpanRangeController != null && mTimeSpanRangeController.moveToPrevSpanRange())
                runAsyncQueryStatistics();
        });

        mNextSpanRangeImageButton.setOnClickListener(nextSpanClick -> {
            if (mTimeSpanRangeController != null && mTimeSpanRangeController.moveToNextSpanRange())
                runAsyncQueryStatistics();
        });

        // inflate statistic containers
        final LayoutInflater layoutInflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemsLayout = (FlowLayout) view.findViewById(R.id.flow_layout_statistics);
        // Each statistic item gets weight 1, so the items share each row's spare width.
        mItemsLayout.setWeightDefault(3F);
        mItemsLayout.setGravity(Gravity.FILL);
        mItemsLayout.setOrientation(FlowLayout.HORIZONTAL);
        // Holders are index-aligned with mStatistics. Items are inflated without a parent, so
        // their FlowLayout params are set explicitly.
        mStatisticViewHolders = new StatisticViewHolder[mStatistics.length];

        for (int i = 0; i < mStatistics.length; i++) {
            final View statisticContainer = layoutInflater.inflate(R.layout.item_insights_statistic, null, false);
            final TextView titleTextView = (TextView) statisticContainer.findViewById(R.id.text_view_statistic_title);
            final TextView valueTextView = (TextView) statisticContainer.findViewById(R.id.text_view_statistic_value);
            titleTextView.setText(mStatistics[i].getTitle());
            final FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setWeight(1f);
            statisticContainer.setLayoutParams(layoutParams);
            mStatisticViewHolders[i] = new StatisticViewHolder(statisticContainer, titleTextView, valueTextView);
            mItemsLayout.addView(statisticContainer);
        }

        // The progress page stays shown until the first results reach refreshResultsViews.
        mInsightsViewSwitcher.setDisplayedChild(HEADER_PAGE_PROGRESS_BAR);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references makes refreshResultsViews and the other UI updates skip their
        // work when results arrive after the view is gone.
        mInsightsViewSwitcher = null;
        mSpansGroup = null;
        mSpanRangeContainer = null;
        mItemsLayout = null;
        mStatisticViewHolders = null;
        mPrevSpanRangeImageButton = null;
        mNextSpanRangeImageButton = null;
        mDisplayedSpanRangeTextView = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setOnInsightStatisticsFragmentSpanRangeControllerChangeListener(OnTimeSpanRangeChangedListener l) {
        mWeakListener = new WeakReference<OnTimeSpanRangeChangedListener>(l);
    }

    /**
     * The range row is visible only while a controller exists; with none, the text is set to null.
     */
    private void refreshDisplayedSpanRangeString() {
        if (mSpanRangeContainer != null) {
            final int spanVisibility = mTimeSpanRangeController != null ? View.VISIBLE : View.INVISIBLE;

            if (mSpanRangeContainer.getVisibility() != spanVisibility)
                mSpanRangeContainer.setVisibility(spanVisibility);
        }

        if (mDisplayedSpanRangeTextView != null) {
            CharSequence spanStringDescription = null;

            if (mTimeSpanRangeController != null) {
                spanStringDescription = mTimeSpanRangeController.formatSpanRange(mTimeSpanRangeController.getSpanRange());
            }

            mDisplayedSpanRangeTextView.setText(spanStringDescription);
        }
    }

    /**
     * Accepts only when a user is logged in or clicked is set, and then only if no listener is
     * registered or the listener approves. Example: logged out with clicked false returns false
     * without asking the listener; logged in with no listener returns true. clicked is reset
     * whenever the first branch runs.
     */
    private boolean canEnterSpanRange(TimeSpanRangeController timeSpanRangeController) {
        OnTimeSpanRangeChangedListener l = null;
        if (mWeakListener != null)
            l = mWeakListener.get();

        if (SessionController.isUserLoggedIn() || clicked) {
            clicked = false;
            return l == null || l.shouldChangeTimeSpanRangeController(getActivity(), this, timeSpanRangeController);
        } else {
            return false;
        }

    }

    /**
     * The fragment counts as visible only when it is added, not hidden, and its root view is
     * inflated and VISIBLE.
     */
    private boolean isFragmentVisible() {
        return isAdded() && !isHidden() && view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Lets the listener style each of the four span checkables for its controller, with null for
     * "all". It is called from onResume, onViewCreated and premium status updates.
     */
    public void setupSpanRangeViews() {
        if (isFragmentVisible()) {
            OnTimeSpanRangeChangedListener l = null;

            if (mWeakListener != null)
                l = mWeakListener.get();

            if (l != null) {
                final Activity activity = getActivity();

                for (int idToSetup : new int[]{R.id.checkable_span_week, R.id.checkable_span_month, R.id.checkable_span_year, R.id.checkable_span_all}) {
                    final Checkable checkableToSetup = (Checkable) mSpansGroup.findViewById(idToSetup);
                    final TimeSpanRangeController controllerToSetup = mCachedControllers.get(idToSetup);
                    l.setupTimeSpanRangeViewForController(activity, this, controllerToSetup, checkableToSetup);
                }
            }
        }
    }

    /**
     * Maps a controller's type to its checkable id; null or any other type maps to
     * checkable_span_all.
     */
    private int checkableIdForSpanRangeController(TimeSpanRangeController timeSpanRangeController) {
        int checkableId = R.id.checkable_span_all;

        if (timeSpanRangeController instanceof WeekSpanRangeController)
            checkableId = R.id.checkable_span_week;
        else if (timeSpanRangeController instanceof MonthSpanRangeController)
            checkableId = R.id.checkable_span_month;
        else if (timeSpanRangeController instanceof YearSpanRangeController)
            checkableId = R.id.checkable_span_year;

        return checkableId;
    }

    /**
     * Replaces the controller and re-queries only when it differs or forced is set, but notifies
     * the listener whenever applySelectionChangedToView is true and a listener exists, even if
     * nothing changed.
     */
    private void setupSpanRangeController(TimeSpanRangeController newController, boolean applySelectionChangedToView, boolean forced) {
        OnTimeSpanRangeChangedListener l = null;

        if (mWeakListener != null)
            l = mWeakListener.get();

        if (mTimeSpanRangeController != newController || forced) {
            mTimeSpanRangeController = newController;
            runAsyncQueryStatistics();
        }

        if (applySelectionChangedToView && l != null)
            l.onChangeTimeSpanRangeController(getActivity(), this, mTimeSpanRangeController);
    }

    /**
     * Does nothing until the service is connected. Arrows and span checkables are disabled for the
     * duration of the query and re-enabled by refreshResultsViews.
     */
    private void runAsyncQueryStatistics() {
        final CheckInsSyncService.OnQueryResultsListener<Number[]> listener = mOnStatisticsQueryResultsListener;

        if (mSyncService != null && listener != null) {
            // The pending runnable is removed first, so at most one is queued. The progress page
            // appears only if results take longer than SHOW_PROGRESS_DELAY, and onQueryResults
            // cancels it otherwise.
            mMainThreadHandler.removeCallbacks(mShowProgressBarRunnable);
            mMainThreadHandler.postDelayed(mShowProgressBarRunnable, SHOW_PROGRESS_DELAY);

            if (mNextSpanRangeImageButton != null)
                mNextSpanRangeImageButton.setEnabled(false);

            if (mPrevSpanRangeImageButton != null)
                mPrevSpanRangeImageButton.setEnabled(false);

            if (mSpansGroup != null) {
                for (Checkable checkable : mSpansGroup.getCheckables()) {
                    ((View) checkable).setEnabled(false);
                }
            }

            Log.d(LOG_TAG, "runAsyncQueryStatistics() executed");

            // With no controller both bounds stay null, giving an unbounded (all-time) query.
            final TimeSpanRange spanRange = mTimeSpanRangeController != null ? mTimeSpanRangeController.getSpanRange() : null;
            Long fromTimestamp = null, toTimestamp = null;
            if (spanRange != null) {
                Date f = new Date(spanRange.getFromTimestamp());
                Date t = new Date(spanRange.getToTimestamp());
                fromTimestamp = DateUtils.resetFromDate(f).getTime();
                toTimestamp = DateUtils.resetToDate(t).getTime();
            }
            mSyncService.queryCheckInsStatisticsAsynchronously(mStatistics, mType, mSubtype, fromTimestamp, toTimestamp, mOnStatisticsQueryResultsListener);

            // The shared filter listener receives the end bound first and the start bound second,
            // both null for all time.
            if (mListener != null)
                mListener.filterData(toTimestamp, fromTimestamp);
        }
    }

    /**
     * Unit-dependent formatters first get the profile's units, or UnitsType.DEFAULT before any
     * profile arrives, so values are formatted in the user's units. The rest runs only while the
     * view exists.
     */
    private void refreshResultsViews() {
        for (InsightsStatistic checkInsStatistic : mStatistics) {
            NumberFormatter formatter = checkInsStatistic.getValueFormatter();

            if (formatter instanceof UnitDependantNumberFormatter)
                ((UnitDependantNumberFormatter) formatter).setUnitsType(mUserProfile == null ? UnitsType.DEFAULT : mUserProfile.getUnitsOrDefault());
        }

        // show the last query results
        if (mStatisticViewHolders != null && mInsightsViewSwitcher != null) {
            // A null array appears when onRetrieved redraws before any query has returned; an
            // empty array makes every value show the placeholder.
            if (mLastResults == null)
                mLastResults = new Number[0];

            // Example: with three statistics and results [5, null], the first value is formatted
            // and the second and third show EMPTY_STAT.
            for (int i = 0; i < mStatisticViewHolders.length; i++) {

                CharSequence statisticValue = EMPTY_STAT;
                if (i < mLastResults.length && mLastResults[i] != null)
                    statisticValue = mStatistics[i].getValueFormatter().format(mLastResults[i].doubleValue(), mUpperCaseDecorator);
                mStatisticViewHolders[i].valueTextView.setText(statisticValue);
            }

            boolean canMoveNext = false, canMovePrev = false;

            // Without a controller both arrows stay disabled.
            if (mTimeSpanRangeController != null) {
                canMoveNext = mTimeSpanRangeController.hasNextSpanRange();
                canMovePrev = mTimeSpanRangeController.hasPrevSpanRange();
            }

            refreshDisplayedSpanRangeString();

            if (mNextSpanRangeImageButton != null)
                mNextSpanRangeImageButton.setEnabled(canMoveNext);

            if (mPrevSpanRangeImageButton != null)
                mPrevSpanRangeImageButton.setEnabled(canMovePrev);

            // Re-enables every span checkable except the checked one, undoing
            // runAsyncQueryStatistics.
            if (mSpansGroup != null) {
                for (Checkable checkable : mSpansGroup.getCheckables()) {
                    ((View) checkable).setEnabled(((View) checkable).getId() != mSpansGroup.getCheckedId());
                }
            }

            if (mInsightsViewSwitcher.getDisplayedChild() != HEADER_PAGE_STATISTICS)
                mInsightsViewSwitcher.setDisplayedChild(HEADER_PAGE_STATISTICS);
        }
    }

    /**
     * Milliseconds, as passed to postDelayed.
     */
    private static final long SHOW_PROGRESS_DELAY = 200L;
    /**
     * Bound to the looper of the constructing thread; it is used only to post the redraw from
     * onRetrieved.
     */
    private Handler mHandler = new Handler(Looper.myLooper());
    private Runnable mShowProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (mInsightsViewSwitcher != null && mInsightsViewSwitcher.getDisplayedChild() != HEADER_PAGE_PROGRESS_BAR)
                mInsightsViewSwitcher.setDisplayedChild(HEADER_PAGE_PROGRESS_BAR);
        }
    };

    /**
     * Cancels the pending progress page before storing the new results and redrawing.
     */
    private class OnStatisticsQueryResultsListenerImplementation implements CheckInsSyncService.OnQueryResultsListener<Number[]> {
        @Override
        public void onQueryResults(Number[] results) {
            mMainThreadHandler.removeCallbacks(mShowProgressBarRunnable);
            mLastResults = results;
            refreshResultsViews();
        }
    }

    private UpperCaseDecorator mUpperCaseDecorator = new UpperCaseDecorator();

    /**
     * Any added, changed or removed check-in re-runs the query for the current span. The listener
     * is registered on the service when it connects and removed in onDestroy.
     */
    private ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> mOnCheckInOnDatabaseChangeListener = new ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn>() {
        @Override
        public void onObjectsAdded(List<ICheckIn> checkIns) {
            runAsyncQueryStatistics();
        }

        @Override
        public void onObjectsChanged(List<ICheckIn> checkIns) {
            runAsyncQueryStatistics();
        }

        @Override
        public void onObjectsRemoved(List<ICheckIn> checkIns) {
            runAsyncQueryStatistics();
        }
    };

    @Override
    public void update(LooperAwareObservable<PremiumStatus> observable, PremiumStatus data) {
        setupSpanRangeViews();
    }

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceConnected(ComponentName, IBinder)");

            // A null connection means onDestroy already ran, so the service is neither kept nor
            // queried.
            if (mServiceConnection != null) {
                // Obtain reference to sync service.
                mSyncService = ((CheckInsSyncServiceBinder) binder).getService();
                mSyncService.addOnCheckInsChangeListener(mOnCheckInOnDatabaseChangeListener);
                runAsyncQueryStatistics();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "ServiceConnection.onServiceDisconnected(ComponentName)");
            // Clearing the reference makes runAsyncQueryStatistics a no-op until the connection
            // returns.
            mSyncService = null;

            // Try to reconnect if not unbound yet.
            if (mServiceConnection != null) {
                mApplicationContext.bindService(new Intent(mApplicationContext, CheckInsSyncService.class), mServiceConnection, Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onRetrieved(UserProfile profile) {
        mUserProfile = profile;
        mHandler.post(() -> {
            refreshResultsViews();
        });
    }
}
