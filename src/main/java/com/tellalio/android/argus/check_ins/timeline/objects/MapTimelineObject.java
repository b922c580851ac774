package com.tellalio.android.argus.check_ins.timeline.objects;

import android.os.AsyncTask;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.CheckInsFragmentsLoader;
import com.tellalio.android.argus.check_ins.MapUriCreationTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A tile showing the map of a check-in's path. The static map URI depends on the tile's size and
 * colour, so it is built on demand ({@link #createMapUri}) and kept per size and colour.
 */
public class MapTimelineObject extends CheckInTimelineObject {
    private final Map<String, String> mMapUris = new HashMap<>();
    /**
     * Keys whose URI is being built, so a second request for the same key starts no second task.
     */
    private final Set<String> mPendingKeys = new HashSet<>();

    public MapTimelineObject(String remoteIdPrefix, String remoteIdSuffix, ICheckIn checkIn) {
        super(remoteIdPrefix, remoteIdSuffix, checkIn);
    }

    private static String key(int width, int height, int color) {
        // 200, 120 and 0xFF000000 give "200x120#-16777216".
        return width + "x" + height + "#" + color;
    }

    public String getCachedMapUri(int width, int height, int color) {
        // mMapUris is the lock for both collections.
        synchronized (mMapUris) {
            return mMapUris.get(key(width, height, color));
        }
    }

    public void addToCache(int width, int height, int color, String mapUri) {
        synchronized (mMapUris) {
            mMapUris.put(key(width, height, color), mapUri);
            // Once cached, the key is no longer pending; later requests for it return early on
            // containsKey.
            mPendingKeys.remove(key(width, height, color));
        }
    }

    /**
     * Starts building the map URI for this size and colour unless it is cached or already being
     * built; the listener gets it (or null) with the user info.
     */
    public void createMapUri(CheckInsFragmentsLoader checkInsFragmentsLoader, int width, int height, int color,
                             MapUriCreationTask.OnMapUriCreatedListener listener, Object userInfo) {
        final String key = key(width, height, color);
        synchronized (mMapUris) {
            // Checking and marking happen under one lock, so two callers cannot both start a task.
            // add returns false when the key is already pending.
            if (mMapUris.containsKey(key) || !mPendingKeys.add(key)) {
                return;
            }
        }
        // Started outside the lock on the parallel pool. Until addToCache runs for this key, later
        // calls return without starting a task.
        new MapUriCreationTask(checkInsFragmentsLoader, this, color, width, height, listener, userInfo)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getFactoryId() {
        return R.id.image_hexagon_view_factory;
    }
}
