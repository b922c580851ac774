/*
 * Hosts a Google SupportMapFragment that draws an activity path and keeps the camera on it. The
 * path is a Jackson ArrayNode of [timestamp, latitude, longitude] entries. It grows through
 * setPoint and addNewPoint, or is replaced from a Smile file or by setMapPath, and MapHelper
 * redraws it on the map. attachMapFragment builds or reuses the map fragment and requests the map,
 * and onMapReady then stores it. Methods that use mGoogleMap without a null check need onMapReady
 * to have run first, and loading the path before attaching lets the initial camera frame it.
 */
package com.tellalio.android.argus;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.MapHelper;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.matlab.MotionProcessorLocation;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;

/**
 * Holder fragment for Google Map
 */

public class MapContainer extends Fragment implements OnMapReadyCallback
{
    private static final String LOG_TAG = MapContainer.class.getSimpleName();

    /**
     * Lets attachMapFragment find a map fragment already added under this tag and reuse it instead
     * of adding a second one.
     */
    private static final String FRAGMENT_TAG_GOOGLE_MAP = "GoogleMapFragment";

    /**
     * Chooses between following mPointToFollow and framing the whole path. Only the public
     * moveCameraToNewPlace sets it.
     */
    private boolean useMyLocation = false;

    private final MapHelper mMapHelper = new MapHelper();

    /**
     * Each entry is a three-element array; createGoogleMapOptions reads indexes 1 and 2 as
     * latitude and longitude.
     */
    private ArrayNode mMapPath = new ArrayNode(JsonNodeFactory.instance);

    /**
     * Stays null until onMapReady, so gesture and map-type setters do nothing before then.
     */
    private GoogleMap mGoogleMap;

    private ActivityDefinition activityDefinition;

    private LatLng mPointToFollow;

    private SupportMapFragment mMapFragment;

    /**
     * Recorded at attach time and applied in onMapReady, because the map object does not exist
     * when attachMapFragment runs.
     */
    private boolean mMyLocationEnabled = false;

    @Nullable
    private GoogleMap.OnMyLocationChangeListener onMyLocationChangeListener;

    /**
     * Registered only when my-location is enabled. Each fix becomes the followed point and
     * switches the camera to follow it without animation before the optional external listener is
     * told.
     */
    private GoogleMap.OnMyLocationChangeListener mMyLocationChangeListener = new GoogleMap.OnMyLocationChangeListener()
    {
        @Override
        public void onMyLocationChange(Location location)
        {
            mPointToFollow = fromLocation(location);

            moveCameraToNewPlace(true, false);
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    public static MapContainer newInstance()
    {
        return new MapContainer();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_map_container, container, false);
    }


    public void attachMapFragment(FragmentManager fragmentManager, boolean myLocationEnabled)
    {
        attachMapFragment(GoogleMap.MAP_TYPE_NORMAL, fragmentManager, myLocationEnabled);
    }

    /**
     * Whether the fragment is newly created or found by tag, getMapAsync is called so onMapReady
     * always fires. Any failure is only logged and leaves mGoogleMap null.
     */
    public void attachMapFragment(int mapType, FragmentManager fragmentManager, boolean myLocationEnabled)
    {
        mMyLocationEnabled = myLocationEnabled;
        try {
            mMapFragment = (SupportMapFragment) fragmentManager.findFragmentByTag(FRAGMENT_TAG_GOOGLE_MAP);
            if (mMapFragment == null) {
                GoogleMapOptions googleMapOptions = createGoogleMapOptions(mapType);

                mMapFragment = SupportMapFragment.newInstance(googleMapOptions);

                fragmentManager.beginTransaction()
                        .replace(R.id.container_map_fragment, mMapFragment, FRAGMENT_TAG_GOOGLE_MAP)
                        .commit();
            }

            mMapFragment.getMapAsync(this);
        }
        catch (Throwable t)
        {
            Log.w(LOG_TAG, "Google Map could not be added!", t);
        }
    }

    public void setAllGesturesEnabled(boolean enableOnMap)
    {
        if (mGoogleMap != null && mGoogleMap.getUiSettings() != null)
        {
            mGoogleMap.getUiSettings().setAllGesturesEnabled(enableOnMap);
        }
    }

    /**
     * Sets the initial camera to the center of the bounds of all path points at zoom 1. Example:
     * points (10, 20) and (12, 24) give the center (11, 22). With an empty path no camera is set,
     * because building empty LatLngBounds would throw.
     */
    private GoogleMapOptions createGoogleMapOptions(int mapType)
    {
        GoogleMapOptions googleMapOptions = new GoogleMapOptions();
        googleMapOptions.mapType(mapType);
        // Ties the map view's lifecycle to this fragment's view lifecycle.
        googleMapOptions.useViewLifecycleInFragment(true);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        int size = mMapPath.size();

        if (size > 0) {
            for (int i = 0; i < size; i++)
            {
                ArrayNode point = (ArrayNode) mMapPath.get(i);

                LatLng latLng = new LatLng(point.get(1).asDouble(),
                                           point.get(2).asDouble());

                boundsBuilder.include(latLng);
            }

            LatLngBounds bounds = boundsBuilder.build();

            googleMapOptions.camera(CameraPosition.fromLatLngZoom(bounds.getCenter(), 1));
        } else {
            Log.e(LOG_TAG, "attachMapFragment called when mMapPath is empty!",
                  new IllegalArgumentException("mMapPath is empty!"));
        }

        return googleMapOptions;
    }

    /**
     * Stores the map, applies the saved my-location flag, draws the current path, moves the camera
     * using the current useMyLocation, and only then starts listening for location fixes.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mGoogleMap = googleMap;
        mGoogleMap.setMyLocationEnabled(mMyLocationEnabled);
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMapHelper.setupGoogleMapWithPath(googleMap, mMapPath, activityDefinition);
        moveCameraToNewPlace(false);

        if(mMyLocationEnabled)
        {
            mGoogleMap.setOnMyLocationChangeListener(mMyLocationChangeListener);
        }
    }

    public void setActivityDefinition(ActivityDefinition activityDefinition)
    {
        this.activityDefinition = activityDefinition;
    }

    public void setMapType(int mapType)
    {
        if (mMapFragment != null && mGoogleMap != null)
            mGoogleMap.setMapType(mapType);
    }

    /**
     * Needs attachMapFragment to have run, since mMapFragment is dereferenced. Transition names
     * exist only from API 21.
     */
    public void setTransitionName()
    {
        View view = mMapFragment.getView();
        if(view != null && Build.VERSION.SDK_INT >= 21)
        {
            view.setTransitionName("map");
        }
    }

    /**
     * Needs onMapReady to have run. Records the point as followed, appends it to the path, then
     * clears and redraws the whole path with an animated camera move.
     */
    public void setPoint(MotionProcessorLocation latestPoint)
    {
        mPointToFollow = fromMotionProcessorLocation(latestPoint);

        ArrayNode point = new ArrayNode(JsonNodeFactory.instance);
        point.add(latestPoint.getTimestamp());
        point.add(latestPoint.getLatitude());
        point.add(latestPoint.getLongitude());

        mMapPath.add(point);
        mMapPath.add(point);

        // Removes every overlay, so the helper redraws the complete path rather than only the new
        // segment.
        mGoogleMap.clear();

        mMapHelper.setupGoogleMapWithPath(mGoogleMap, mMapPath, activityDefinition);
        moveCameraToNewPlace(true);
    }

    /**
     * Same flow as setPoint with a single append: needs the map ready, clears everything and
     * redraws the full path each call.
     */
    public void addNewPoint(MotionProcessorLocation latestPoint)
    {
        mPointToFollow = fromMotionProcessorLocation(latestPoint);

        ArrayNode point = new ArrayNode(JsonNodeFactory.instance);
        point.add(latestPoint.getTimestamp());
        point.add(latestPoint.getLatitude());
        point.add(latestPoint.getLongitude());

        mMapPath.add(point);

        mGoogleMap.clear();

        mMapHelper.setupGoogleMapWithPath(mGoogleMap, mMapPath, activityDefinition);
        moveCameraToNewPlace(true);
    }

    /**
     * Null in, null out, so a missing location simply clears the followed point.
     */
    @Nullable
    private LatLng fromMotionProcessorLocation(@Nullable MotionProcessorLocation location)
    {
        return location == null ? null :
               new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Nullable
    private LatLng fromLocation(@Nullable Location location)
    {
        return location == null ? null :
                new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Saves path of activity in a map
     *
     * @return filename of file, or <code>null</code> if error occurred during file saving.
     */
    @Nullable
    public String saveMapPathToFile()
    {
        // Writes the path in Jackson's binary Smile format, which readMapPathFromFile reads back.
        ObjectMapper om = ObjectMapperProvider.getSharedSmileInstance();

        String filename = null;
        try
        {
            File cacheDir = ApplicationContextProvider.getApplicationContext().getCacheDir();

            // The nanoTime prefix gives each call its own file name in the cache directory.
            File mapFile = new File(cacheDir, String.format("%d_path.smile", System.nanoTime()));

            om.writeValue(mapFile, mMapPath);
            filename = mapFile.getAbsolutePath();
        }
        catch (Throwable t)
        {
            Log.e(LOG_TAG, "Could not save map path!", t);
        }

        return filename;
    }

    /**
     * Returns the map's own my-location fix; needs onMapReady to have run.
     */
    public Location getLocation()
    {
        return mGoogleMap.getMyLocation();
    }

    /**
     * Move camera to right place basing on useMyLocation variable
     */
    private void moveCameraToNewPlace(boolean withAnimation)
    {
        if (useMyLocation && mPointToFollow != null) {
            // The number of path entries is passed as the path size; the helper keeps the current
            // zoom unless the path has fewer than three points.
            int pathSize = mMapPath == null ? 0 : mMapPath.size();
            mMapHelper.moveCameraToPoint(mGoogleMap, mPointToFollow, pathSize);
        } else {
            // Frames the whole path when not following or when no point is known yet.
            mMapHelper.moveCameraToPathCenter(mGoogleMap, mMapPath, withAnimation);
        }
    }

    /**
     * Stores the flag even before the map is ready, so onMapReady's first camera move honors it.
     */
    public void moveCameraToNewPlace(boolean shouldBeCenteredOnMyLocation, boolean withAnimation)
    {
        useMyLocation = shouldBeCenteredOnMyLocation;
        if (mGoogleMap != null)
            moveCameraToNewPlace(withAnimation);
    }

    /**
     * True once the path has any entry; it says nothing about whether the Google map itself is
     * ready.
     */
    public boolean isMapLoaded()
    {
        return mMapPath.size() > 0;
    }

    /**
     * Replaces the whole path. The file is deleted only after a successful read, so each saved
     * file is consumed once. On failure the old path and the file both remain.
     */
    public void readMapPathFromFile(String mapFilePath)
    {
        ObjectMapper om = ObjectMapperProvider.getSharedSmileInstance();
        try
        {
            File mapFile = new File(mapFilePath);

            mMapPath = om.readValue(mapFile, ArrayNode.class);
            mapFile.delete();
        }
        catch (Throwable t)
        {
            Log.e(LOG_TAG, "Could not load map path!", t);
        }
    }

    /**
     * Replaces the path and redraws it without moving the camera.
     */
    public void setMapPath(ArrayNode path)
    {
        mMapPath = path;
        mMapHelper.setupGoogleMapWithPath(mGoogleMap, mMapPath, activityDefinition);
    }

    /**
     * Forwarded to from the internal listener after the camera update, and only when my-location
     * was enabled at attach time.
     */
    public void setLocationListener(GoogleMap.OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void removeLocationListener() {
        onMyLocationChangeListener = null;
    }
}
