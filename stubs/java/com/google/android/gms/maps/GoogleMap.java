// Stand-in for com.google.android.gms.maps.GoogleMap of Google Maps (not served by any registry here).
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: keeps the markers, lines, map type and camera the code sets; it draws no tiles.
 * It has no location source, so the my-location layer never gets a fix.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final float density;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private int mapType;
    private CameraPosition cameraPosition;
    private boolean myLocationEnabled;
    private Location myLocation;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap(GoogleMapOptions options, float density) {
        this.density = density;
        mapType = options.mapType;
        cameraPosition = options.camera;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission check here; the library throws SecurityException when the location
        // permission is missing.
        myLocationEnabled = enabled;
        if (!enabled) {
            myLocation = null;
        }
    }

    /** The last fix of the my-location layer, or null while it is off or has none. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    /**
     * Returns nothing here; the library returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /** Removes all markers and lines. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.toCameraPosition(density);
    }

    /** Moves the camera at once: the placeholder has nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
