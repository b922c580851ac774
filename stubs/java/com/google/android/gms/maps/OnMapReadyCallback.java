// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Maps (not served by any registry here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
