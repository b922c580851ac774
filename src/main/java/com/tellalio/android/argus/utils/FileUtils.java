/*
 * Every helper that needs a context gets it from ApplicationContextProvider. getImagePath tries
 * three sources in turn: a file URI's own path, then the media store's data column, then a copy in
 * the cache directory. The public close helpers differ only in parameter type, and all end in one
 * method that logs an IOException instead of throwing it.
 */
package com.tellalio.android.argus.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * File helpers: paths in the app's external storage, shareable URIs and quiet closing.
 */
public final class FileUtils {

    private static final String LOG_TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * @param path path (or path format) starting with "/".
     * @return the path inside the app's external files directory, or null if there is no
     * external storage.
     */
    public static String createExternalStorageFilePath(String path) {
        final Context context = ApplicationContextProvider.getApplicationContext();
        // A context not yet set gives the same null result as missing external storage.
        final File directory = context != null ? context.getExternalFilesDir(null) : null;

        if (directory == null) {
            return null;
        }
        // "/photos/a.jpg" and "photos/a.jpg" both become the files directory followed by
        // "/photos/a.jpg".
        return directory.getAbsolutePath() + (path.startsWith("/") ? path : "/" + path);
    }

    /**
     * Creates the directories that the file path needs.
     */
    public static void ensureDirectoriesExists(String filePath) {
        // A bare file name has no parent, so there is nothing to create.
        final File parent = new File(filePath).getParentFile();

        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            // A failure is only logged; a later write to the path will then fail.
            Log.w(LOG_TAG, "Could not create directories for " + filePath);
        }
    }

    /**
     * @return a content URI others may read, through the app's file provider.
     */
    public static Uri getUriForFile(File file) {
        final Context context = ApplicationContextProvider.getApplicationContext();
        // The authority is the package name, so the file provider must be declared under that
        // authority and the file must lie in a path it shares; otherwise FileProvider throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName(), file);
    }

    /**
     * @return the path of the image file the URI points at; for content that has no file
     * path, a copy in the cache directory.
     */
    public static String getImagePath(Activity activity, Uri uri) {
        if (uri == null) {
            return null;
        }
        // File URIs already hold the path, so no query is needed.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // A provider may return no cursor, lack the column (index -1), hold a null value or
            // throw; each of these falls through to the copy.
            cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                final String path = index >= 0 ? cursor.getString(index) : null;
                if (path != null) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "No file path column for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when no file path was found.
        return copyToCache(activity, uri);
    }

    private static String copyToCache(Context context, Uri uri) {
        InputStream input = null;
        OutputStream output = null;
        try {
            input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            // Each call makes a new file, always named as a JPEG; nothing here deletes it.
            final File copy = File.createTempFile("image", ".jpg", context.getCacheDir());
            output = new FileOutputStream(copy);
            final byte[] buffer = new byte[8192];
            int read;
            // The stream is copied in 8 KB chunks until read returns -1.
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Could not copy " + uri, e);
            return null;
        } finally {
            // Both streams are closed whatever happened; either one may still be null.
            quietCloseStream(input);
            quietCloseStream(output);
        }
    }

    public static void quietCloseStream(Closeable stream) {
        quietClose(stream);
    }

    public static void quietCloseReader(Reader reader) {
        quietClose(reader);
    }

    public static void quietCloseWriter(Writer writer) {
        quietClose(writer);
    }

    /**
     * A null argument is ignored.
     */
    private static void quietClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Could not close", e);
            }
        }
    }
}
