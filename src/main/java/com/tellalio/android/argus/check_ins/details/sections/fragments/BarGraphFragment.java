/*
 * Shows a bar chart of a check-in's history in the details screen, plus a caption for whichever
 * bar the graph reports through updateLayout. Loading is a chain of callbacks: onViewCreated
 * creates the service connection and requests the current user profile, onRetrieved stores the
 * profile and binds CheckInsSyncService, onServiceConnected keeps the binder and calls
 * loadDetails, and the property provider answers through onPropertyFetchSuccess or
 * onPropertyFetchError. The check-in type picks a data-load strategy, which supplies the property
 * name to fetch and the adapter that turns the fetched list into chart elements. Layout listeners
 * added before the view exists are buffered and handed to the graph once it is inflated.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.details.sections.descriptors.StepsDetailDescriptor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.view.charts.BarGraph;
import com.tellalio.android.argus.view.charts.BarGraphAdapter;
import com.tellalio.android.argus.view.charts.BarGraphDataLoadStrategy;
import com.tellalio.android.argus.view.charts.CheckInPropertyProvider;
import com.tellalio.android.argus.view.charts.sleeptime.SleepTimeBarGraphLoadStrategy;
import com.tellalio.android.argus.view.charts.steps.StepsBarGraphLoadStrategy;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Implements three listener interfaces, so the layout, property-fetch and profile callbacks all
 * arrive on this instance.
 */
public class BarGraphFragment extends CheckinDetailFragment implements StepsDetailDescriptor.UpdateLayoutListener,
                                                                       CheckInPropertyProvider.CheckInPropertyFetchListener,
                                                                       UserProfileRetriever.UserRetrieveListener {
    public static final String TAG = BarGraphFragment.class.getSimpleName();
    private static final String LOG_TAG = TAG;
    /**
     * Null until onCreateView runs; listener methods use that null state to decide between
     * buffering and delegating to the graph.
     */
    private BarGraph mBarGraph;
    private TextView mTypeTextview;
    private TextView informationTextView;
    /**
     * Holds listeners registered before the graph exists; onCreateView replays them onto the
     * graph.
     */
    private List<StepsDetailDescriptor.UpdateLayoutListener> mUpdateLayoutListenerList =
            new ArrayList<StepsDetailDescriptor.UpdateLayoutListener>();
    /**
     * Set when the service connects and cleared when it disconnects; loadDetails passes it to the
     * property provider.
     */
    private CheckInsSyncServiceBinder mSyncServiceBinder;
    /**
     * The application context is used for both bindService and unbindService, because Android
     * requires the unbind to go through the same context as the bind.
     */
    private Context mContext;
    private ServiceConnection mServiceConnection;
    private BarGraphDataLoadStrategy mBarGraphDataLoadStrategy;
    private CheckInPropertyProvider mCheckInPropertyProvider;
    private UserProfile mUserProfile;
    /**
     * True only once bindService has been issued in onRetrieved; onDestroyView unbinds only when
     * it is set.
     */
    private boolean mServiceBound;

    public BarGraphFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bar_graph, container, false);
        WindowManager wm = (WindowManager) inflater.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        mContext = getActivity().getApplicationContext();

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Converts dp to pixels for the current density; at density 3, 14 dp gives 42 px and 46 dp
        // gives 138 px, truncated by the int cast.
        int leftRightMargin =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        int topBottomMargin =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 46, getResources().getDisplayMetrics());
        relativeLayoutParams.setMargins(leftRightMargin, topBottomMargin, leftRightMargin, topBottomMargin);
        // The graph is centered inside the root view, inset by the side and top/bottom margins
        // computed above.
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // the graph takes roughly half of the display height
        rootView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (point.y / 2.07)));

        mBarGraph = (BarGraph) rootView.findViewById(R.id.fragment_bar_graph_view);
        mBarGraph.setLayoutParams(relativeLayoutParams);
        informationTextView = (TextView) rootView.findViewById(R.id.fragment_bar_graph_information_textview);
        mTypeTextview = (TextView) rootView.findViewById(R.id.fragment_bar_graph_type);

        // Replays listeners that were added while mBarGraph was still null.
        for (StepsDetailDescriptor.UpdateLayoutListener updateLayoutListener : mUpdateLayoutListenerList) {
            mBarGraph.addUpdateLayoutListener(updateLayoutListener);
        }

        return rootView;
    }

    /**
     * Before the view exists this empties the buffer; after that it clears the graph's own
     * listeners and leaves the buffer untouched.
     */
    public void clearUpdateLayoutListeners() {
        if (mBarGraph == null) {
            mUpdateLayoutListenerList.clear();
        } else {
            mBarGraph.clearUpdateLayoutListener();
        }
    }

    /**
     * Buffers the listener while there is no graph yet, and otherwise registers it on the graph
     * directly.
     */
    public void addUpdateLayoutListener(StepsDetailDescriptor.UpdateLayoutListener updateLayoutListener) {
        if (mBarGraph == null) {
            mUpdateLayoutListenerList.add(updateLayoutListener);
        } else {
            mBarGraph.addUpdateLayoutListener(updateLayoutListener);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The connection is created here and set to null in onDestroyView; both onRetrieved and
        // onServiceConnected check that null state to tell whether the view is still alive.
        mServiceConnection = new ServiceConnectionImplementation();
        final UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(this);
        // The answer arrives in onRetrieved, which is where the service bind begins.
        userProfileRetriever.retrieveCurrentProfile();
    }

    @Override
    public void onDestroyView() {
        // Unbinds only when a bind was actually issued; nulling the connection afterwards makes a
        // late onServiceConnected or onRetrieved do nothing.
        if (mServiceBound && mContext != null && mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
        mServiceBound = false;
        mServiceConnection = null;
        super.onDestroyView();
    }

    @Override
    public void updateLayout(Map<String, Number> idValue) {
        if (idValue != null) {
            Number timestampNumber = idValue.get("timestamp");
            Number meanNumber = idValue.get("mean_percent");
            if (timestampNumber != null && meanNumber != null) {
                long timestamp = timestampNumber.longValue();
                float mean = meanNumber.floatValue();
                final DateFormat timeFormat = mBarGraph.getBarGraphAdapter().getTimeFormat();
                String date = timeFormat.format(new Date(timestamp));
                String type = getString(R.string.global_awake);
                // The caption is chosen from 1 minus the mean. For example, a mean of 0.95 gives
                // 0.05, which reads as awake; a mean of 0.7 gives 0.3, which reads as light sleep;
                // and a mean of 0.2 gives 0.8, which reads as deep sleep.
                float stepsForCurrentElement = 1.0F - mean;
                if (stepsForCurrentElement < 0.1) {
                    type = getString(R.string.global_awake);
                } else if (stepsForCurrentElement < 0.6) {
                    type = getString(R.string.global_light_sleep);
                } else {
                    type = getString(R.string.global_deep_sleep);
                }

                // Shows the formatted date in gray followed by the label in white, joined by a
                // single space, with 1.1 as the size factor.
                mTypeTextview.setText(TextUtils.createSpannable(date, Color.GRAY, type, Color.WHITE,
                        1.1F, " ", null));
            } else {
                Log.e(LOG_TAG,
                        "updateLayout: Values are incorrect! timestampNumber: " + timestampNumber + " meanNumber: " +
                        meanNumber);
            }
        }
    }

    @Override
    public void onPropertyFetchSuccess(List list) {
        // The callback can arrive after the fragment has left its activity, and in that case the
        // views are not touched.
        if (ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            return;
        }
        mBarGraph.setVisibility(View.VISIBLE);
        informationTextView.setVisibility(View.GONE);
        try {
            // Any exception thrown while building or filling the adapter is caught below; the
            // chart is then hidden, the information text is shown and an error toast appears.
            BarGraphAdapter barGraphAdapter = mBarGraphDataLoadStrategy.getAdapter(getContext());
            // getWidth and getHeight return 0 if the graph has not been laid out yet.
            barGraphAdapter.onSizeChanged(mBarGraph.getWidth(), mBarGraph.getHeight());
            barGraphAdapter.prepareData(getOldestCheckIn(), mBarGraphDataLoadStrategy.convertCheckInFragmentToChartElement (
                    getOldestCheckIn(), list, mUserProfile));
            mBarGraph.setAdapter(barGraphAdapter);
        } catch (Exception exception) {
            mBarGraph.setVisibility(View.GONE);
            informationTextView.setVisibility(View.VISIBLE);
            Log.e(LOG_TAG, "Error occurred while rendering the chart", exception);
            ToastUtils.makeErrorToast(getContext(),
                    getString(R.string.rendering_chart_error),
                    Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onPropertyFetchError(String s) {
        if (ContextUtils.isDetachedOrAttachedToFinishing(this)) {
            return;
        }
        // Shows the provider's error message as it was given.
        ToastUtils.makeErrorToast(getContext(), s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        mUserProfile = userProfile;
        // BIND_AUTO_CREATE starts the service if it is not already running; the other two flags
        // raise the service's priority relative to this client.
        int flag = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT;
        // Binds only while the view is alive; after onDestroyView the connection is null and no
        // bind happens.
        if (mContext != null && mServiceConnection != null) {
            mContext.bindService(new Intent(mContext, CheckInsSyncService.class), mServiceConnection, flag);
            mServiceBound = true;
        }
    }

    /**
     * Receives the sync service binder; connection callbacks that arrive after onDestroyView are
     * ignored because of the null check on mServiceConnection.
     */
    private class ServiceConnectionImplementation implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //in case if unbind was called earlier
            if (mServiceConnection != null) {
                mSyncServiceBinder = (CheckInsSyncServiceBinder) service;
                loadDetails(getOldestCheckIn());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSyncServiceBinder = null;
        }
    }

    private void loadDetails(ICheckIn checkIn) {
        // Without a check-in or a type, nothing is fetched and the graph keeps its inflated state.
        if (checkIn == null || checkIn.getType() == null) {
            return;
        }
        mBarGraphDataLoadStrategy = getBarGraphDataLoadStrategy(checkIn.getType());
        if (mBarGraphDataLoadStrategy == null) {
            return;
        }
        // The strategy decides which check-in property is fetched; the result comes back to this
        // fragment through the fetch listener methods.
        mCheckInPropertyProvider =
                new CheckInPropertyProvider(mBarGraphDataLoadStrategy.getPropertyName(), this);
        mCheckInPropertyProvider.fetchProperty(checkIn, mSyncServiceBinder);
    }

    @Nullable
    private BarGraphDataLoadStrategy getBarGraphDataLoadStrategy(final String type) {
        // Matching is exact and case-sensitive; only "sleepreport" and "steps" map to a strategy,
        // and any other type returns null so loadDetails stops.
        if (type.equals("sleepreport")) {
            return new SleepTimeBarGraphLoadStrategy();
        } else if (type.equals("steps")) {
            return new StepsBarGraphLoadStrategy();
        }
        return null;
    }

    @Override
    public int getBackgroundColor() {
        // Besides returning the color resolved from the activity definition, this paints the root
        // view with it when the view exists.
        int bgColor = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(bgColor);
        }
        return bgColor;
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        return true;
    }
    @Override
    public boolean isFabAttached() {
        return false;
    }

    @Override
    public Editability getEditability() {
        return Editability.NONE;
    }
}
