// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Maps (not served by any registry here).
package com.google.android.gms.maps.model;

/**
 * The image of a marker, kept as the drawable resource it was made from.
 */
public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
