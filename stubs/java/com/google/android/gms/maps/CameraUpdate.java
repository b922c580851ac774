// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps (not served by any registry here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move: either to a point at a zoom, or to the view that fits bounds into a box of
 * width x height pixels less the padding on each side (Web Mercator, 256 dp tiles).
 */
public final class CameraUpdate {
    /**
     * Fixed limits here; in the library, the zoom limits depend on the map type and the place.
     */
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;
    private static final int TILE_SIZE_DP = 256;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0, 0, 0);
    }

    CameraUpdate(LatLngBounds bounds, int width, int height, int padding) {
        this(null, 0, bounds, width, height, padding);
    }

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera this update leads to on a screen of the given density (pixels per dp). */
    CameraPosition toCameraPosition(float density) {
        if (bounds == null) {
            return new CameraPosition(target, clampZoom(zoom));
        }
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double fractionX = lngSpan / 360.0;
        double fractionY = (north - south) / (2 * Math.PI);
        double boxWidthDp = (width - 2.0 * padding) / density;
        double boxHeightDp = (height - 2.0 * padding) / density;
        if (boxWidthDp <= 0 || boxHeightDp <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int, int, int): "
                    + "View size is too small after padding is applied.");
        }
        double zoomX = fractionX > 0 ? log2(boxWidthDp / (TILE_SIZE_DP * fractionX)) : MAX_ZOOM;
        double zoomY = fractionY > 0 ? log2(boxHeightDp / (TILE_SIZE_DP * fractionY)) : MAX_ZOOM;
        double centerLat = Math.toDegrees(Math.atan(Math.sinh((north + south) / 2)));
        LatLng center = new LatLng(centerLat, bounds.getCenter().longitude);
        return new CameraPosition(center, clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
