/*
 * Holds one Picasso instance, built once through init, that downloads with the API's HTTP client
 * and logs failed loads, and offers helpers that set up common image requests. init must have been
 * called before any other static method, since getInstance reads the instance it stores. The
 * loadResized family rewrites URLs through GoogleImageResizer before loading, and the other
 * helpers add fit, crop, placeholder or transformation settings for particular views.
 */
package com.tellalio.android.argus.utils.picasso;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.Arrays;

/**
 * Utility class to create Picasso image download requests.
 *
 * Picasso downloads through the API's own HTTP client instance.
 * */
public class PicassoHttps {
    private static final String LOG_TAG = "PicassoHttps";

    private static PicassoHttps instance;

    private static final int LONGEST_IMAGE_DIMENSION_SMALL = 550; // 550 pixels

    private Picasso picasso;

    public static void init(Context context) {
        // Later calls are ignored, so the first instance is kept; the application context is
        // stored so the long-lived object does not hold an activity.
        if (instance == null) {
            instance = new PicassoHttps(context.getApplicationContext());
        }
    }

    public static Picasso getInstance() {
        return instance.picasso;
    }

    private PicassoHttps(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);

        // Images are fetched with the client of API.getInstance(), so that API must be set up
        // before init.
        builder.downloader(new TellalioDownloader(API.getInstance().getClient()));
        builder.listener((picasso, uri, exception) -> {
            Log.w(LOG_TAG, "Could not load image URL \"" + uri + "\"", exception);
        });

        picasso = builder.build();

        // Also registered as Picasso's global singleton, so code using Picasso's own accessor gets
        // this configured instance; Picasso accepts this only once.
        Picasso.setSingletonInstance(picasso);
    }

    public static void buildAvatarRequest(String url, ImageView target) {
        getInstance().
                load(url).priority(Picasso.Priority.HIGH).
                fit().centerCrop().
                placeholder(R.drawable.avatar_default_85x98).
                into(target);
    }

    public static void buildAvatarRequest(Uri url, ImageView target) {
        getInstance().
                load(url).priority(Picasso.Priority.HIGH).
                fit().centerCrop().
                placeholder(R.drawable.avatar_default_85x98).
                into(target);
    }

    /**
     * Downloads and loads an image asynchronously, rewriting the url so that the image
     * server returns the image resized (and optionally cropped) to the desired size.
     * See {@link GoogleImageResizer}
     * @param originalUrl the url to the original image we want to download
     * @param imageSize   the desired image size
     * @param cropped     true to get a cropped image
     * @return the RequestCreator to allow further configuration
     */
    public static RequestCreator loadResized(String originalUrl, int imageSize, boolean cropped) {
        // Example: with size 550 and cropped false, a URL containing =s0 is requested with =s550.
        String newUrl = GoogleImageResizer.resizeImage(originalUrl, imageSize, cropped);
        PicassoUrlDebugger.logUrl(newUrl, "PicassoHttps.loadResized");
        return getInstance().load(newUrl);
    }

    public static RequestCreator loadResized(String originalUrl) {
        return loadResized(originalUrl, LONGEST_IMAGE_DIMENSION_SMALL, false);
    }

    public static RequestCreator loadResized(Uri originalUri) {
        // A null Uri becomes a null URL, which GoogleImageResizer passes through unchanged before
        // loading.
        return loadResized(originalUri != null ? originalUri.toString() : null);
    }

    public static Uri createUriForResourceId(int resourceId) {
        return Uri.parse("android.resource://com.tellalio.android.argus/" + resourceId);
    }

    public static void loadBlogImage(String url, ImageView imageView, Context context) {

        // Picasso applies the 200 by 150 center crop first, then the listed transformations in
        // order: the gradient overlay, then RoundedCournersAndStrokeTransformation.
        getInstance()
                .load(url)
                .transform(Arrays.<Transformation>asList(new TextSaverTransformation(),
                        new RoundedCournersAndStrokeTransformation(2f, context)))
                .centerCrop()
                .resize(200, 150)
                .into(imageView);
    }

    public static void loadMeassuredImage(String checkInPhoto, ImageView imageView) {
        loadMeassuredImage(checkInPhoto, imageView, null);
    }

    public static void loadMeassuredImage(String checkInPhoto, ImageView imageView, Callback callback) {
        if (imageView == null) return;

        // Posting waits until the view has been laid out, so its measured size is known when the
        // request is built.
        imageView.post(() -> {
            // The smaller side scaled by 0.7 sets the server size: a 400 by 300 view asks for 210,
            // giving =s210-c.
            float measure = Math.min(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
            RequestCreator requestCreator = loadResized(checkInPhoto, (int) (float) (measure * .7), true)
                    .centerCrop()
                    .fit();
            if (callback == null) {
                requestCreator.into(imageView);
            } else {
                requestCreator.into(imageView, callback);
            }

        });
    }

    public static void loadFoodBackground(Uri photoUri, ImageView target) {
        // A null URI or view skips the load silently.
        if (photoUri == null || target == null) return;
        loadResized(photoUri.toString())
                .fit()
                .centerCrop()
                .into(target);
    }

    public static void loadFoodBackground(File photoFile, ImageView target) {
        // File paths become file URIs, which GoogleImageResizer leaves untouched unless they
        // contain =s0.
        loadFoodBackground(Uri.fromFile(photoFile), target);
    }

}
