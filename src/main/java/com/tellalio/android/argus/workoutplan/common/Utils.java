/*
 * Static helpers used by the workout plan code: copying one stream to another, fetching URL
 * content through a shared TellalioDownloader that is created on first use, and checking whether
 * the program audio directory is already filled.
 */
package com.tellalio.android.argus.workoutplan.common;

import android.net.Uri;

import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.picasso.TellalioDownloader;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.squareup.picasso.Downloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    private static final int DEFAULT_DIRECTORY_FILE_COUNT = 100;
    private static TellalioDownloader downloader;

    /**
     * Copies in 1024-byte chunks until read returns -1 and returns the number of bytes written.
     * Any exception ends the copy silently, so the result counts only the bytes copied before the
     * failure. Neither stream is closed here.
     */
    public static int copyStream(InputStream is, OutputStream os) {

        int totalReadData = 0;

        try {
            final int buffer_size = 1024;

            byte[] bytes = new byte[buffer_size];

            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
                totalReadData += count;
            }


        } catch (Exception ex) {

        }

        return totalReadData;
    }


    /**
     * Created on the first request using the application context, then reused by every later
     * download.
     */
    private static TellalioDownloader getOKHttpDownloader() {
        if (downloader == null) {
            downloader = new TellalioDownloader(ApplicationContextProvider.getApplicationContext());
        }

        return downloader;
    }

    public static Downloader.Response getResponse(String url) throws IOException {
        return getOKHttpDownloader().load(Uri.parse(url), 0);

    }

    public static InputStream getStream(String url) throws IOException {
        Downloader.Response response = getResponse(url);
        return response.getInputStream();
    }

    /**
     * Returns true only if the audio path is a directory holding more than 100 entries. For
     * example, 101 entries gives true, while exactly 100, an empty directory, an unreadable
     * listing or a missing directory all give false.
     */
    public static boolean isDirFilesExist() {
        String dirPath =
                WorkoutPlanCache.getProgramAudioPath();
        File projDir = new File(dirPath);

        boolean isExist = false;

        if (projDir.isDirectory()) {
            File[] dirFiles = projDir.listFiles();
            if (dirFiles == null || dirFiles.length <= DEFAULT_DIRECTORY_FILE_COUNT) {
                isExist = false;
            } else {
                isExist = true;

            }
        }

        return isExist;
    }


}
