/*
 * Builds a map image URI for a timeline map object off the main thread and hands it back on the
 * main thread. doInBackground reads the associated check-in's "path" array, first from the
 * fragments loader's cache and then by loading it. It turns the array into a URI through
 * MapUriGenerator using the requested color, size and screen density, and stores a non-null result
 * in the map object's cache under that width, height and color. onPostExecute passes the result,
 * possibly null, with the caller's userInfo to the listener; failures in either step are logged
 * and swallowed.
 */
package com.tellalio.android.argus.check_ins;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.timeline.objects.MapTimelineObject;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.MapUriGenerator;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class MapUriCreationTask extends AsyncTask<Void, Void, String> {
    private static final String LOG_TAG = "MapUriCreationTask";

    private CheckInsFragmentsLoader mCheckInsFragmentsLoader;
    private MapTimelineObject mMapTimelineObject;
    /**
     * Opaque value returned unchanged to the listener; the timeline adapter passes the item's
     * ItemPath here so the callback can find the view again.
     */
    private Object mUserInfo;
    private OnMapUriCreatedListener mMapUriCreatedListener;
    private int mWidth;
    private int mHeight;
    private int mColor;
    /**
     * Captured in the constructor, on the calling thread, rather than read in the background.
     */
    private float mDensity;

    public MapUriCreationTask(@NonNull CheckInsFragmentsLoader checkInsFragmentsLoader,
                              @NonNull MapTimelineObject mapTimelineObject,
                              int color,
                              int width, int height,
                              OnMapUriCreatedListener mapUriCreatedListener, Object userInfo) {
        mUserInfo = userInfo;
        mMapTimelineObject = mapTimelineObject;
        mCheckInsFragmentsLoader = checkInsFragmentsLoader;
        mMapUriCreatedListener = mapUriCreatedListener;
        mWidth = width;
        mHeight = height;
        mColor = color;
        mDensity = ApplicationContextProvider.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    @Override
    protected String doInBackground(Void... params) {
        String result = null;
        try {
            ICheckIn associatedCheckIn = mMapTimelineObject.getAssociatedCheckIn();
            // The property may be present inline or only as a fragment reference; if neither form
            // is present, no load is attempted and the result stays null.
            if (associatedCheckIn != null &&
                    (
                            associatedCheckIn.containsProperty("path") ||
                                    associatedCheckIn.containsProperty(APIObjectUtils.createFragmentForProperty("path"))
                    )) {
                ArrayNode pathArray = mCheckInsFragmentsLoader.loadFragmentPropertyFromCache(associatedCheckIn,
                        ArrayNode.class,
                        "path");
                // A cache miss falls back to loadFragmentProperty, which here runs on the
                // background thread.
                if (pathArray == null) {
                    pathArray = mCheckInsFragmentsLoader.loadFragmentProperty(associatedCheckIn,
                            ArrayNode.class,
                            "path");
                }
                if (pathArray != null) {
                    result = MapUriGenerator.createMapUriWithPath(mColor, mWidth, mHeight, mDensity, pathArray);
                }
            }
            // Only successful URIs are cached, so a failed or empty path leaves nothing cached and
            // a later request for the same size and color starts another attempt.
            if (result != null) {
                mMapTimelineObject.addToCache(mWidth, mHeight, mColor, result);
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, "Could not create map uri!", throwable);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The listener is optional; when set it is called even when the result is null.
        if (mMapUriCreatedListener != null) {
            try {
                mMapUriCreatedListener.onMapUriCreated(mMapTimelineObject, result, mUserInfo);
            } catch (Throwable throwable) {
                Log.w(LOG_TAG, "Could not deliver map uri to listener!", throwable);
            }
        }
    }

    /**
     * Callback receiving the map object, the created URI or null, and the userInfo given to the
     * constructor.
     */
    public interface OnMapUriCreatedListener {
        public void onMapUriCreated(MapTimelineObject mapTimelineObject, String mapUri, Object userInfo);
    }
}
