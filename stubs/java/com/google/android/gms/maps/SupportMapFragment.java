// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Maps (not served by any registry here).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A support-library fragment holding a plain {@link GoogleMap}. Its view is a plain grey
 * placeholder; the map is ready once that view exists, and callbacks given to
 * {@link #getMapAsync} before then run at that point. Options given to {@link #newInstance} are
 * not kept over a re-creation by the fragment manager (the map then starts with the defaults).
 */
public class SupportMapFragment extends Fragment {
    private static final int PLACEHOLDER_COLOR = 0xffe5e3df;

    private GoogleMapOptions options = new GoogleMapOptions();
    private GoogleMap map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // No thread check here; the library requires getMapAsync to be called on the main thread.
        if (map != null && getView() != null) {
            callback.onMapReady(map);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
        return placeholder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (map == null) {
            map = new GoogleMap(options, view.getResources().getDisplayMetrics().density);
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    /** With useViewLifecycleInFragment the map goes with its view; a new view gets a new map. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (options.useViewLifecycleInFragment) {
            map = null;
        }
    }
}
