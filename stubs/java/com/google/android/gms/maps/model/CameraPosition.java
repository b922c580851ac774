// Stand-in for com.google.android.gms.maps.model.CameraPosition of Google Maps (not served by any registry here).
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: its target point and zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null");
        }
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
