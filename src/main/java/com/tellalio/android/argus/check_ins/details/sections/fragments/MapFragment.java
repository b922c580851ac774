/*
 * Shows the oldest check-in's recorded path on a map panel of the details screen, and opens a
 * full-screen map when its button is tapped. On attach it creates a fresh MapContainer. If no map
 * is loaded and there is an oldest check-in, it binds CheckInsSyncService and schedules a delayed
 * spinner. When the connection is up, the binder's service acts as the loader for the "path"
 * property. Success or failure cancels the spinner and unbinds. The container writes the path to a
 * file, and the returned file path is stored in saved state so onCreate can restore the map before
 * attaching it.
 */
package com.tellalio.android.argus.check_ins.details.sections.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tellalio.android.argus.MapContainer;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.check_ins.CheckInsFragmentsLoader;
import com.tellalio.android.argus.check_ins.FullScreenMapActivity;
import com.tellalio.android.argus.check_ins.details.DetailsBackgroundColorResolver;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * {@link CheckinDetailFragment} for showing map on the details screen
 */
public class MapFragment extends CheckinDetailFragment {

    private static final String LOG_TAG = MapFragment.class.getSimpleName();

    /**
     * An amount of milliseconds to delay for showing progressbar.
     * If the map is loaded before the delay passes, the progressbar is never shown.
     */
    private static final int PROGRESSBAR_SHOW_DELAY = 1000;

    public static final String TAG = "ArgusMapFragment";

    /**
     * Full path to the file, where map points are stored.
     * It is used to keep track of the map path on fragment recreation
     */
    public static final String SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH = "MapFilePath";
    /**
     * Created anew in every onAttach; onCreate, onSaveInstanceState and the click handler all
     * dereference it, so they rely on onAttach having run first, as the fragment lifecycle orders
     * it.
     */
    private MapContainer mMapContainer;

    /**
     * Button for open full screen map
     */
    private View mShowBigMapAction;

    /**
     * For showing map loading spinner
     */
    private ProgressBar mProgressBar;

    /**
     * Bound to the main looper so the spinner runnable runs on the UI thread; it is also handed to
     * the async loader, and removeCallbacksAndMessages(null) clears every pending item on it, the
     * spinner runnable included.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A {@link ServiceConnection} to a {@link CheckInsSyncService} for getting requested maps
     */
    private ServiceConnection mServiceConnection;


    /**
     * The map panel has a fixed height and does not scroll with the details list.
     */
    @Override
    public boolean isScrollable() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loading old map path, before attaching the map fragment via MapContainer
        String mapFilePath = null;
        // Saved state is null on first creation, so a path file is only read back after
        // recreation.
        if (savedInstanceState != null) {
            mapFilePath = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH, null);
        }

        if (mapFilePath != null) {
            mMapContainer.readMapPathFromFile(mapFilePath);
        }

        // Attaching via MapContainer and not here directly
        mMapContainer.attachMapFragment(getFragmentManager(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        mShowBigMapAction = root.findViewById(R.id.action_show_big_map);
        if (mShowBigMapAction != null) {
            mShowBigMapAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Activity activity = getActivity();
                    // A tap is ignored when the host activity is gone or finishing.
                    if (!ContextUtils.isGoneOrFinishing(activity)) {
                        final Intent intent = new Intent(activity, FullScreenMapActivity.class);
                        // The full-screen activity gets the map as a file path under the same key
                        // used for saved state, not the path points themselves.
                        intent.putExtra(SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH, mMapContainer.saveMapPathToFile());

                        // this is for setting different marker color for FullScreenMapActivity
                        final ICheckIn checkIn = getOldestCheckIn();
                        // Type and Subtype extras are added only when an oldest check-in exists;
                        // without them the full-screen screen gets no marker-color hints.
                        if (checkIn != null) {
                            intent.putExtra("Type", checkIn.getType());
                            intent.putExtra("Subtype", checkIn.getSubtype());
                        }

                        // No activity options are passed, so startActivity receives a null options
                        // bundle; only the container's transition name is set.
                        Bundle bundle = null;
                        mMapContainer.setTransitionName();

                        ActivityCompat.startActivity(activity, intent, bundle);
                    }
                }
            });
        }

        WindowManager wm = (WindowManager) inflater.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // Height is the screen height divided by 2.07 and truncated, e.g. 1920 px gives 927.5 and
        // then 927 px; width fills the parent.
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (point.y / 2.07)));

        mProgressBar = (ProgressBar) root.findViewById(R.id.fragment_map_progressbar);
        return root;
    }

    @Override
    public void onDetach() {
        unbindSyncService();
        super.onDetach();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // isMapLoaded is checked on this freshly created container, and loading starts only when
        // it reports false and an oldest check-in exists.
        mMapContainer = MapContainer.newInstance();
        mMapContainer.setActivityDefinition(getActivityDefinition());
        if (!mMapContainer.isMapLoaded()) {
            final ICheckIn checkIn = getOldestCheckIn();
            if (checkIn != null) {
                // The spinner runnable fires after PROGRESSBAR_SHOW_DELAY unless a load result
                // clears the handler first.
                bindSyncService();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressBar != null) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }, PROGRESSBAR_SHOW_DELAY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each save writes the current path to a file again and stores the file path returned for
        // it.
        outState.putString(SAVED_INSTANCE_STATE_KEY_MAP_FILE_PATH, mMapContainer.saveMapPathToFile());
    }

    private void bindSyncService() {
        Activity activity = getActivity();
        try {
            if (ContextUtils.isNotFinishing(activity)) {
                // The same connection object is reused when rebinding after a disconnect.
                if (mServiceConnection == null) {
                    mServiceConnection = new ServiceConnectionImplementation();
                }
                // BIND_AUTO_CREATE starts the service if needed; BIND_ABOVE_CLIENT and
                // BIND_IMPORTANT raise its priority relative to this client. Any throwable is
                // logged and swallowed, so no load starts.
                activity.bindService(
                        new Intent(activity, CheckInsSyncService.class),
                        mServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);
            }
        } catch (Throwable th) {
            Log.w(LOG_TAG, "Could not bind sync service!", th);
        }
    }

    private void unbindSyncService() {
        if (mServiceConnection != null) {
            Activity activity = getActivity();
            try {
                if (activity != null) {
                    activity.unbindService(mServiceConnection);
                    // Cleared only after a successful unbind; a null field also tells
                    // onServiceDisconnected not to rebind.
                    mServiceConnection = null;
                }
            } catch (Throwable th) {
                Log.w(LOG_TAG, "Could not unbind sync service!", th);
            }
        }
    }

    @Override
    public int getBackgroundColor() {
        final View view = getView();
        // Besides returning the color, this paints the root view with it when the view exists.
        final int color = DetailsBackgroundColorResolver.getBackgroundColor(getActivityDefinition());
        if (view != null) {
            view.setBackgroundColor(color);
        }
        return color;
    }

    private void loadMap(final CheckInsFragmentsLoader checkInsLoader, final ICheckIn checkIn) {
        // The cache is tried first; only on a miss is the "path" property fetched asynchronously,
        // with results reported through onMapLoadSuccess or onMapLoadError.
        final ArrayNode cachedArrayNode = checkInsLoader.loadFragmentPropertyFromCache(checkIn, ArrayNode.class, "path");
        if (cachedArrayNode == null) {
            checkInsLoader.loadFragmentPropertyAsynchronous(checkIn,
                    ArrayNode.class, "path", new API.OnAPIAsyncResponse<ArrayNode>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<ArrayNode> request, ArrayNode model) {
                            onMapLoadSuccess(model);
                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<ArrayNode> request, APIException e) {
                            onMapLoadError();
                        }
                    }, mHandler);
        } else {
            onMapLoadSuccess(cachedArrayNode);
        }
    }

    /**
     * Show the loaded path, hide progress bar and unbind the service
     *
     * @param arrayNode
     */
    private void onMapLoadSuccess(ArrayNode arrayNode) {
        mMapContainer.setMapPath(arrayNode);
        // The path is set before the camera is moved so the camera can use the new points.
        mMapContainer.moveCameraToNewPlace(false, false);

        if (mHandler != null){
            // Cancels the pending spinner runnable, so a load finishing within the delay never
            // shows the spinner.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        // One load is all the service is bound for, so it is released right away.
        unbindSyncService();
    }

    /**
     * Same cleanup as success but leaves the map untouched.
     */
    public void onMapLoadError() {
        if (mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        unbindSyncService();
    }

    @Override
    public String getDetailFragmentTag() {
        return TAG;
    }

    @Override
    public boolean shouldShowFragment() {
        final ICheckIn checkIn = getOldestCheckIn();
        // Shown when the check-in has "path" either directly or under the fragment-form name built
        // by createFragmentForProperty.
        return checkIn != null && (checkIn.containsProperty("path") ||
                checkIn.containsProperty(APIObjectUtils.createFragmentForProperty("path")));
    }

    @Override
    public boolean isFabAttached() {
        return true;
    }

    @Override
    public CheckinDetailFragment.Editability getEditability() {
        return Editability.NONE;
    }

    private class ServiceConnectionImplementation implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to CheckInsSyncServiceBinder, and its service serves as the
            // CheckInsFragmentsLoader.
            final CheckInsSyncServiceBinder binder = (CheckInsSyncServiceBinder) service;
            loadMap(binder.getService(), getOldestCheckIn());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A non-null connection means no unbind has happened yet, so the fragment still wants
            // the map and binds again.
            if (mServiceConnection != null) {
                bindSyncService();
            }
        }
    }
}
