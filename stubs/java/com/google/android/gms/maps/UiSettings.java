// Stand-in for com.google.android.gms.maps.UiSettings of Google Maps (not served by any registry here).
package com.google.android.gms.maps;

/**
 * The map's gesture and button switches. The placeholder map draws no buttons and takes no
 * gestures; the switches are kept as set.
 */
public final class UiSettings {
    private boolean allGesturesEnabled = true;
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
