/*
 * Picasso transformation that writes each decoded bitmap into the workout-plan image cache and
 * hands the same bitmap back unchanged. The cache directory comes from the given file name and the
 * programs_images_path string resource.
 */
package com.tellalio.android.argus.workoutplan.picasso;

import android.graphics.Bitmap;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.squareup.picasso.Transformation;

public class CacheTransformation implements Transformation {

    private String fileName;

    public CacheTransformation(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        String dirPath = WorkoutPlanCache.getCachePath(fileName,
                ApplicationContextProvider.getApplicationContext().getString(R.string.programs_images_path));
        WorkoutPlanCache.saveToCache(source, dirPath);
        return source;
    }

    @Override
    public String key() {
        // The key is the same whatever file name the instance was built with.
        return "workoutPlansCachingTransformation";
    }
}
