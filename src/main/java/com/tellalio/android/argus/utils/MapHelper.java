/*
 * Draws a recorded path on a GoogleMap and positions the map camera around the whole path or
 * around one location. Path entries are Jackson arrays whose elements at index 1 and 2 are read as
 * latitude and longitude. setupGoogleMapWithPath turns them into a polyline with start and end
 * markers, and moveCameraToPathCenter fits the camera to their bounding box. The padding read once
 * in the constructor is used by that camera fit.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Helper class for operating with {@link com.google.android.gms.maps.GoogleMap}.
 */
public class MapHelper {
    /**
     * Ratio of display height to assumed map height used when fitting the camera; on a 1920 px
     * tall display the map is taken as (int)(1920 / 2.07) = 927 px high.
     */
    public static final double MAP_RATIO = 2.07;
    private static final String LOG_TAG = MapHelper.class.getSimpleName();
    /**
     * Zoom used by moveCameraToPoint when the map reports no camera position.
     */
    private static final float DEFAULT_ZOOM_FACTOR = 12;
    /**
     * Zoom forced for very short paths (pathSize below 3), overriding any zoom kept from the
     * current view.
     */
    private static final float DEFAULT_ZOOM_FACTOR_ONE_POINT = 14;

    /**
     * Pixel gap between the fitted path bounds and the map edges, read from resources once per
     * helper.
     */
    private int padding;

    /**
     * Needs ApplicationContextProvider to already hold an application context when the helper is
     * created.
     */
    public MapHelper() {
        Context context = ApplicationContextProvider.getApplicationContext();
        padding = context.getResources().getDimensionPixelOffset(R.dimen.google_map_padding);
    }

    /**
     * Adds the path polyline, tinted with the activity's icon color when a definition is given,
     * plus start and end markers; the camera is not moved. When the map or path is null, or the
     * path is empty, it logs a warning and draws nothing.
     */
    public void setupGoogleMapWithPath(GoogleMap googleMap, ArrayNode mapPath,
                                       ActivityDefinition activityDefinition) {
        if (mapPath == null || googleMap == null) {
            Log.w(LOG_TAG, "onMapReady called when mMapPath is null!", new NullPointerException("mMapPath is null!"));
            return;
        }

        int size = mapPath.size();
        if (size == 0) {
            Log.w(LOG_TAG, "onMapReady called when mMapPath size is 0!", new IllegalArgumentException("mMapPath size is 0!"));
            return;
        }


        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < size; i++) {
            // Each entry must itself be an array with at least three elements; index 0 is not read
            // here.
            ArrayNode point = (ArrayNode) mapPath.get(i);
            LatLng latLng = new LatLng(point.get(1).asDouble(), point.get(2).asDouble());
            polylineOptions.add(latLng);
        }

        polylineOptions.visible(true);
        if (activityDefinition != null) {
            polylineOptions.color(activityDefinition.getIconColor());
        }
        googleMap.addPolyline(polylineOptions);


        MarkerOptions markerOptions = new MarkerOptions();
        // The polyline holds exactly one point per path entry in order, so index 0 and size - 1
        // are the first and last recorded positions.
        markerOptions.position(polylineOptions.getPoints().get(0));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start));
        // Centers the icon on the coordinate instead of pinning its bottom edge there.
        markerOptions.anchor(0.5f, 0.5f);
        googleMap.addMarker(markerOptions);

        markerOptions = new MarkerOptions();
        markerOptions.position(polylineOptions.getPoints().get(size - 1));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end));
        markerOptions.anchor(0.5f, 0.5f);
        googleMap.addMarker(markerOptions);
    }

    /**
     * Fits the camera to the bounding box of all path points, animated or immediate; only the path
     * is checked for null here, so googleMap must not be null.
     */
    public void moveCameraToPathCenter(GoogleMap googleMap, ArrayNode mapPath, boolean withAnimation) {
        if (mapPath == null) {
            Log.w(LOG_TAG, "onMapReady called when mMapPath is null!", new NullPointerException("mMapPath is null!"));
            return;
        }

        PolylineOptions polylineOptions = new PolylineOptions();
        int size = mapPath.size();
        if (size == 0) {
            Log.w(LOG_TAG, "onMapReady called when mMapPath size is 0!", new IllegalArgumentException("mMapPath size is 0!"));
            return;
        }

        // The map is assumed to span the full display width and the display height divided by
        // MAP_RATIO; both sizes go to newLatLngBounds with padding so the fit does not depend on
        // the map view's own measured size.
        WindowManager wm = (WindowManager) ApplicationContextProvider.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < size; i++) {
            ArrayNode arrayNode = (ArrayNode) mapPath.get(i);
            LatLng latLng = new LatLng(arrayNode.get(1).asDouble(), arrayNode.get(2).asDouble());
            boundsBuilder.include(latLng);
            polylineOptions.add(latLng);
        }

        LatLngBounds bounds = boundsBuilder.build();
        int width = displaySize.x;
        int height = (int) (displaySize.y / MAP_RATIO);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

        if (withAnimation) {
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Animates to location, keeping the current zoom or DEFAULT_ZOOM_FACTOR when there is no
     * camera position; a pathSize below 3 always uses DEFAULT_ZOOM_FACTOR_ONE_POINT. Example:
     * current zoom 16 with pathSize 10 stays 16, with pathSize 2 becomes 14.
     */
    public void moveCameraToPoint(GoogleMap googleMap, LatLng location, int pathSize){
        float zoom = DEFAULT_ZOOM_FACTOR;
        if (googleMap.getCameraPosition()!=null) {
            zoom = googleMap.getCameraPosition().zoom;
        }
        if (pathSize<3) {
            zoom = DEFAULT_ZOOM_FACTOR_ONE_POINT;
        }

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, zoom);
        googleMap.animateCamera(cameraUpdate);
    }
}
