/*
 * Rewrites image URLs that carry the size marker =s0 so the image server returns a resized,
 * optionally center-cropped copy.
 */
package com.tellalio.android.argus.utils.picasso;

import android.text.TextUtils;

public class GoogleImageResizer {

    private static final String RESIZE_SUFFIX = "=s%d";
    private static final String RESIZE_SUFFIX_CROP = "=s%d-c";
    private static final String NO_RESIZE_SUFFIX = "=s0";

    public static String resizeImage(String url, int size, boolean isCropped) {
        String newUrl = url;

        // Null, empty or marker-free URLs come back unchanged.
        if (!TextUtils.isEmpty(url) && url.contains(NO_RESIZE_SUFFIX)) {
            String suffix = getSuffix(isCropped);
            // Every occurrence is replaced: with size 200 and isCropped true, a URL ending in =s0
            // ends in =s200-c.
            newUrl = newUrl.replace(NO_RESIZE_SUFFIX, String.format(suffix, size));
        }

        return newUrl;
    }

    private static String getSuffix(boolean isCropped) {
        return isCropped ? RESIZE_SUFFIX_CROP : RESIZE_SUFFIX;
    }

    public static String resizeImage(String url, int size) {
        return resizeImage(url, size, false);
    }
}
