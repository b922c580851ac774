/*
 * Shows the PPG waveform of the oldest check-in as a graph, or an upgrade panel when the build is
 * free and the user is not premium. onViewCreated binds to CheckInsSyncService. Once it connects,
 * the binder is stored and the "wavedata" property of the oldest check-in is fetched through
 * CheckInPropertyProvider. On success the values go to PpgGraphPresenter; an empty result for an
 * unlocked user turns the upgrade panel into a "no graph" message instead. Premium changes reach
 * update between onResume and onPause, and the binding is released in onDestroyView.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.main_menu.PaidFeaturesPolicyProvider;
import com.tellalio.android.argus.premium.PremiumPurchaseActivity;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.view.charts.CheckInPropertyProvider;
import com.tellalio.android.argus.view.charts.heartrate.NestedScrollableGraphView;
import com.tellalio.android.argus.view.charts.heartrate.PpgGraphPresenter;
import com.facebook.appevents.AppEventsLogger;

import java.util.List;

public class PpgFragment extends CheckinDetailFragment implements CheckInPropertyProvider.CheckInPropertyFetchListener<Number>, PremiumStatusHandler.PremiumWatcher{
    public static final String TAG = PpgFragment.class.getSimpleName();
    /**
     * update keeps this view's visibility the opposite of mGraphPremiumView's.
     */
    private NestedScrollableGraphView mGraphView;
    private RelativeLayout mGraphPremiumView;

    private PpgGraphPresenter mPpgGraphPresenter;

    /**
     * Created in onCreateView with this fragment as listener, so its results arrive in
     * onPropertyFetchSuccess or onPropertyFetchError.
     */
    private CheckInPropertyProvider<Number> mCheckInPropertyProvider;

    private ServiceConnection mServiceConnection;
    /**
     * Set when the service connects and cleared on disconnect; it is passed to the property
     * provider for the fetch.
     */
    private CheckInsSyncServiceBinder mSyncServiceBinder;
    AppEventsLogger mEventsLogger;

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered only while the fragment is resumed; onPause removes it, so a
        // paused fragment gets no status updates.
        PremiumStatusHandler.addPremiumObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PremiumStatusHandler.removePremiumObserver(this);
    }

    @Override
    public void update(final LooperAwareObservable<PremiumStatus> observable, final PremiumStatus data) {
        // Either premium status or a non-free build unlocks the graph. For example, a free build
        // with premium shows the graph, while a free build without premium shows the upgrade
        // panel.
        final Boolean isPremium = PremiumStatus.isPremium(data);
        final Boolean isPaid = !PaidFeaturesPolicyProvider.from(getActivity()).isFreeVersion();

        // The view changes are posted to the UI thread because update is not assumed to run there;
        // the null checks cover a call made before onCreateView has found the views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGraphView != null) {
                    mGraphView.setVisibility( (isPaid || isPremium) ? View.VISIBLE : View.GONE );
                }
                if (mGraphPremiumView != null) {
                    mGraphPremiumView.setVisibility( (isPaid || isPremium) ? View.GONE : View.VISIBLE );
                }
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ppg_graph, container, false);

        mEventsLogger = AppEventsLogger.newLogger(getActivity());
        mPpgGraphPresenter = new PpgGraphPresenter(root);
        mCheckInPropertyProvider = new CheckInPropertyProvider<Number>("wavedata", this);

        mGraphView = (NestedScrollableGraphView) root.findViewById(R.id.graph_view);
        mGraphPremiumView = (RelativeLayout) root.findViewById(R.id.graph_view_upgrade);

        // A tap on the upgrade panel logs a premium-select event with the screen details, then
        // opens the purchase screen.
        mGraphPremiumView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Context context = v.getContext();

                Bundle params = new Bundle();
                params.putString("screen", "HR waveform Detail Screen");
                params.putString("Premium selected", "true");
                params.putString("Selection Screen","Heart Rate PPG Graph");
                mEventsLogger.logEvent("AA_Application Premium Select", params);

                PremiumPurchaseActivity.start( context );
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mServiceConnection = new ServiceConnectionImplementation();
        // BIND_AUTO_CREATE starts the service if it is not running; the other two flags raise its
        // importance relative to this client.
        int flags = Context.BIND_AUTO_CREATE
                | Context.BIND_ABOVE_CLIENT
                | Context.BIND_IMPORTANT;
        // Binding happens after the view exists because the connection callback fetches data for
        // the presenter created in onCreateView.
        getActivity().bindService(new Intent(getActivity(), CheckInsSyncService.class), mServiceConnection, flags);
    }

    @Override
    public void onDestroyView() {
        // Undoes the bind from onViewCreated, so each view creation binds once and each
        // destruction unbinds once.
        getActivity().unbindService(mServiceConnection);
        super.onDestroyView();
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

    @Override
    public int getBackgroundColor() {
        // Besides returning the chart color for the activity definition, this paints the current
        // view with that color when the view exists.
        int color = DetailsBackgroundColorResolver.getChartBackgroundColor(getActivityDefinition());
        View view = getView();

        if (view != null) {
            view.setBackgroundColor(color);
        }

        return color;
    }

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the binder and loads data only while a connection object is set.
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
        // Check-ins without a type are not fetched, so the graph stays empty for them.
        if(checkIn != null && checkIn.getType() != null) {
            mCheckInPropertyProvider.fetchProperty(checkIn, mSyncServiceBinder);
        }
    }

    @Override
    public void onPropertyFetchSuccess(List<Number> result) {
        // An empty result for a user with the graph unlocked hides the upgrade image and reuses
        // the panel to show the no-graph text. For a locked user, an empty result changes nothing
        // here.
        if( result.size() <= 0 ) {
            final Boolean isPaid = !PaidFeaturesPolicyProvider.from(getActivity()).isFreeVersion();
            if( PremiumStatus.isPremium(UserProfile.getPremiumStatus()) || isPaid ) {
                if ( mGraphPremiumView != null ) {
                    ((ImageView)mGraphPremiumView.findViewById(R.id.graph_view_upgrade_image)).setVisibility(View.INVISIBLE);
                    ((TextView)mGraphPremiumView.findViewById(R.id.graph_view_upgrade_text)).setText(R.string.fragment_no_graph);
                    mGraphPremiumView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // A non-empty result goes straight to the presenter as one series.
            mPpgGraphPresenter.addSeries( result );
        }

    }
    @Override
    public void onPropertyFetchError(String errorMessage) {
        // Failures are only logged, and the graph is left as it was.
        Log.e(errorMessage);
    }

}
