/*
 * Builds file-system locations for workout-program content and writes bitmaps to disk. Paths are
 * built as base directory, then folder, then file name. The base is external storage when it is
 * mounted and the app cache directory otherwise. The folder getters create their directory when it
 * is missing before returning the path, while loadFromCache uses external storage and a folder
 * name taken from string resources.
 */
package com.tellalio.android.argus.workoutplan.globals;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WorkoutPlanCache {
  /**
   * Top-level folder; the video and audio folders sit inside it, while SOUNDSCAPE_AUDIOS sits
   * beside it.
   */
  private static final String  TRAINING_PROGRAMS = "training_programs";
  private static final String  AUDIO_ASSETS = "audio_assets";
  private static final String  SOUNDSCAPE_AUDIOS = "soundscape_audios";
  private static final String  VIDEOS = "videos";
  private static final String TAG = WorkoutPlanCache.class.getSimpleName();

  

  /**
   * Saves the bitmap as PNG to the given path.
   *
   */
  public static void saveToCache(Bitmap bitmapImage, String directoryPath) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(directoryPath);
      // Use the compress method on the BitMap object to write image to
      // the OutputStream
      bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);

    } catch (FileNotFoundException fileNotFoundException) {
      Log.e(TAG, "FileNotFoundException while save to internal storage", fileNotFoundException);
    } catch (IOException ioException){
      Log.e(TAG, "IOException while save to internal storage", ioException);
    } finally {
      FileUtils.quietCloseStream(fos);
    }
  }
  
  public static String getCachePath(String fileName, String parentFolder) {
    // getCachePath("a.png", "videos") gives <base>/videos/a.png; with an empty name the path ends
    // in a separator.
    File internalPath = getCacheDir(ApplicationContextProvider.getApplicationContext());
    return internalPath.getAbsolutePath() + File.separator + parentFolder + File.separator + fileName;
  }

  /**
   * Creates the folder when missing and returns its path; a failed mkdirs is not reported.
   */
  public static String getProgramPath(){
    String path = WorkoutPlanCache.getCachePath("", TRAINING_PROGRAMS);
    File fl = new File(path);
    if (!fl.exists()) {
      fl.mkdirs();
    }
    return path;
  }
  public static String getProgramVideoPath(){
    String path = WorkoutPlanCache.getCachePath("", TRAINING_PROGRAMS+ File.separator + VIDEOS);
    File fl = new File(path);
    if (!fl.exists()) {
      fl.mkdirs();
    }
    return path;
  }
  public static String getProgramAudioPath() {

    String path = WorkoutPlanCache.getCachePath("", TRAINING_PROGRAMS + File.separator + AUDIO_ASSETS);
    File fl = new File(path);
    if (!fl.exists()) {
      fl.mkdirs();
    }
    return path;
  }
  public static String getSTAudioPath() {

    // The separator appended to the folder plus the empty name makes this path end in two
    // separators.
    String path = WorkoutPlanCache.getCachePath("", SOUNDSCAPE_AUDIOS + File.separator);
    File fl = new File(path);
    if (!fl.exists()) {
      fl.mkdirs();
    }
    return path;
  }



  /**
   * Get the external storage directory if mounted, otherwise the app cache directory.
   *
   * @param context The context to use
   * @return The base directory for cached files
   */
  public static File getCacheDir(Context context) {
    // The storage state is checked on every call, so the base can change if storage is mounted or
    // removed between calls.
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() : context.getCacheDir();
  }

  /**
   * Returns the file with the given name in the program images directory,
   * creating the directory if needed.
   *
   */
  public static File loadFromCache(String fileName, Context context) {

    // Unlike getCacheDir, this uses external storage whether or not it is mounted.
    File mainDir = Environment.getExternalStorageDirectory();
    String  basePath = mainDir.getAbsolutePath() + File.separator + context.getResources().getString(R.string.programs_images_path);
    File fl = new File(basePath);
    if (!fl.exists()) {
      fl.mkdirs();
    }
    fl = new File(basePath + File.separator + fileName);
    return fl;
  }
}
