/*
 * Lists splits for the oldest run or walking check-in that has a distance profile. onCreateView
 * inflates a list and asks for the current user profile. onRetrieved builds a SplitController for
 * that profile, puts its adapter on the list and binds CheckInsSyncService if there is an oldest
 * check-in. Once connected, the distance profile comes from the service's cache or else from an
 * asynchronous load on a main-looper handler, and each entry is fed to the controller before it is
 * notified. After success or failure, pending handler work is cleared and the service is unbound.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.CheckInsFragmentsLoader;
import com.tellalio.android.argus.check_ins.split.SplitController;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Iterator;

public class SplitFragment extends CheckinDetailFragment implements UserProfileRetriever.UserRetrieveListener {

    public static final String TAG = "SplitFragment";
    public static final String LOG_TAG = "SplitFragment";

    private SplitController mSplitController;
    /**
     * Main-looper handler given to the asynchronous load; its pending callbacks and messages are
     * removed once loading ends.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null while bound. unbindSyncService resets it to null, which also tells
     * onServiceDisconnected not to rebind.
     */
    private ServiceConnection mServiceConnection;

    private ListView listView;

    private static boolean containsDistanceProfile(ICheckIn checkIn)
    {
        // Looks for the "distance_profile" property, the same name that loadDistanceProfile
        // fetches.
        return checkIn.containsProperty("distance_profile", APIObjectUtils.createFragmentForProperty("distance_profile"));
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_split, container, false);
        listView = (ListView) root.findViewById(R.id.fragment_splits_listview);

        UserProfileRetriever userProfile = new UserProfileRetriever();
        userProfile.setRetrieveListener(this);
        userProfile.retrieveCurrentProfile();
        return root;
    }

    @Override
    public void onDetach() {
        // Releases the binding when the fragment leaves its activity; this does nothing if the
        // service was already unbound after loading.
        unbindSyncService();
        super.onDetach();
    }

    private void bindSyncService() {
        Activity activity = getActivity();

        try {
            // Binding is skipped when the activity is finishing, and any exception from binding is
            // logged rather than thrown.
            if (ContextUtils.isNotFinishing(activity)) {
                // An existing connection object is reused, so a rebind from onServiceDisconnected
                // binds the same connection again.
                if (mServiceConnection == null) {
                    mServiceConnection = new ServiceConnectionImplementation();
                }

                activity.bindService(new Intent(activity, CheckInsSyncService.class), mServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
            }
        }
        catch (Throwable t) {
            Log.w(LOG_TAG, "Could not bind sync service!", t);
        }
    }

    private void unbindSyncService() {
        if (mServiceConnection != null) {
            Activity activity = getActivity();

            try {
                // Without an activity nothing is unbound and the connection is kept, so a later
                // call can retry.
                if (activity != null) {
                    activity.unbindService(mServiceConnection);
                    mServiceConnection = null;
                }
            }
            catch (Throwable t) {
                Log.w(LOG_TAG, "Could not unbind sync service!", t);
            }
        }
    }

    @Override
    public int getBackgroundColor() {

        // Paints the current view white as a side effect, when the view exists.
        int color = Color.WHITE;
        View view = getView();

        if (view != null) {
            view.setBackgroundColor(color);
        }

        return color;
    }

    private void loadDistanceProfile(CheckInsFragmentsLoader aCheckInsLoader, ICheckIn aCheckIn) {
        String propertyName = "distance_profile";
        // The cache is tried first, and only a null from it starts the network load. Success and
        // failure of that load both end in the same cleanup as the cached path.
        ArrayNode distanceProfile = aCheckInsLoader.loadFragmentPropertyFromCache(aCheckIn, ArrayNode.class, propertyName);
        if (distanceProfile != null) {
            onDistanceProfileLoadSuccess(distanceProfile);
        }
        else {
            aCheckInsLoader.loadFragmentPropertyAsynchronous(
                    aCheckIn,
                    ArrayNode.class,
                    propertyName,
                    new API.OnAPIAsyncResponse<ArrayNode>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<ArrayNode> request, ArrayNode response) {
                            onDistanceProfileLoadSuccess(response);
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<ArrayNode> request, APIException exc) {
                            onDistanceProfileLoadError();
                        }
                    }, mHandler);
        }
    }

    /**
     * With a null profile no events are added, but the controller is still notified and the
     * service unbound.
     */
    private void onDistanceProfileLoadSuccess(ArrayNode distanceProfile) {
        if (distanceProfile != null) {
            Iterator<JsonNode> i = distanceProfile.iterator();
            while (i.hasNext()) {
                JsonNode el = i.next();
                // each entry is a [timestamp, distance] pair
                JsonNode timestamp = el.get(0);
                JsonNode distance = el.get(1);
                // asLong and asDouble convert the nodes. For example, the entry [1000, 250.5] adds
                // an event at 1000 with distance 250.5.
                mSplitController.addNewEvent(timestamp.asLong(), distance.asDouble());
            }
        }

        mSplitController.notifyData();

        if (mHandler != null) {
            // Passing null removes every pending callback and message on the handler.
            mHandler.removeCallbacksAndMessages(null);
        }

        unbindSyncService();
    }

    /**
     * On failure no events are added and the controller is not notified; only the handler is
     * cleared and the service unbound.
     */
    public void onDistanceProfileLoadError() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        unbindSyncService();
    }

    @Override
    public void onRetrieved(UserProfile userProfile) {
        // The controller is created here, before binding, so it exists by the time the service
        // connects and the profile is loaded into it.
        mSplitController = new SplitController(userProfile, getActivity());

        if (listView != null) {
            listView.setAdapter(mSplitController.getSplitArrayAdapter());
        }

        ICheckIn checkIn = getOldestCheckIn();
        if (checkIn != null) {
            // Binding starts only after the profile arrives, because the connection callback feeds
            // the controller built above.
            bindSyncService();
        }
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        ICheckIn checkIn = getOldestCheckIn();
        // All three conditions must hold; for example, a walking check-in without a distance
        // profile hides the section.
        return (checkIn != null)
                && containsDistanceProfile(checkIn)
                && (checkIn.isSubtypeOf("run", "walking"));
    }

    @Override
    public Editability getEditability() {
        return Editability.NONE;
    }

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            CheckInsSyncServiceBinder serviceBinder = (CheckInsSyncServiceBinder) service;
            // The service returned by the binder serves as the loader for the oldest check-in's
            // distance profile.
            loadDistanceProfile(serviceBinder.getService(), getOldestCheckIn());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect while a connection is still held triggers a rebind; after
            // unbindSyncService the field is null and nothing is rebound.
            if (mServiceConnection != null) {
                bindSyncService();
            }
        }
    }
}
