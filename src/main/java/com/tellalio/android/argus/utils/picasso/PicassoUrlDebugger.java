/*
 * Writes a debug log line naming the caller and URL of each image load, skipping null or empty
 * URLs.
 */
package com.tellalio.android.argus.utils.picasso;

import android.text.TextUtils;

import com.tellalio.android.argus.utils.Log;

public class PicassoUrlDebugger {
    public static void logUrl(String url, String place) {
        if (!TextUtils.isEmpty(url)) {
            Log.d("ImageResizeTest", "Loading from place: " + place + " url: " + url);
        }
    }
}
