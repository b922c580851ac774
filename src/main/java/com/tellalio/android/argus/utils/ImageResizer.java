package com.tellalio.android.argus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scales image files down (never up) and writes them as JPEG.
 */
public class ImageResizer {

    private static final String LOG_TAG = "ImageResizer";

    private static final int JPEG_QUALITY = 90;

    public enum ScaleType {
        /**
         * The image covers the size; with cropping, what exceeds it is cut off around the centre.
         */
        RESIZE_AND_CROP,
        /**
         * The whole image fits inside the size.
         */
        RESIZE_TO_FIT
    }

    /**
     * @param crop cut the result to exactly width x height (centred) where it exceeds it.
     * @return true if the resized image was written.
     */
    public boolean resizeBitmapFile(File source, File destination, int width, int height, ScaleType scaleType, boolean crop) {
        final Bitmap original = BitmapFactory.decodeFile(source.getAbsolutePath());

        if (original == null) {
            Log.e(LOG_TAG, "Could not decode " + source);
            return false;
        }
        final float scaleX = width / (float) original.getWidth();
        final float scaleY = height / (float) original.getHeight();
        final float scale = Math.min(1f, scaleType == ScaleType.RESIZE_AND_CROP ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY));

        Bitmap result = Bitmap.createScaledBitmap(original,
                Math.max(1, Math.round(original.getWidth() * scale)),
                Math.max(1, Math.round(original.getHeight() * scale)), true);

        if (crop && (result.getWidth() > width || result.getHeight() > height)) {
            final int cropWidth = Math.min(width, result.getWidth());
            final int cropHeight = Math.min(height, result.getHeight());
            result = Bitmap.createBitmap(result, (result.getWidth() - cropWidth) / 2,
                    (result.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        }

        OutputStream output = null;
        try {
            output = new FileOutputStream(destination);
            return result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not write " + destination, e);
            return false;
        } finally {
            FileUtils.quietCloseStream(output);
        }
    }
}
