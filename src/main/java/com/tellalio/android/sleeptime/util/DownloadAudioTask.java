/*
 * Background task that copies the file at the URL given to the constructor into a file named
 * audioTrack inside the folder returned by WorkoutPlanCache.getSTAudioPath(), publishing percent
 * progress as bytes arrive. The varargs of doInBackground are ignored. The result is the caught
 * exception on failure and null on success, so whoever handles the result can tell the two apart.
 */
package com.tellalio.android.sleeptime.util;

import android.os.AsyncTask;

import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
 *  Downloads the constructor-provided audio URL into the soundscapes audio folder.
 */
public class DownloadAudioTask extends AsyncTask<String, Integer, Exception> {

    private String path;

    //ex name.mp3
    private String audioTrack;

    /**
     * The first argument is the target file name and the second is the source URL, in that order.
     */
    public DownloadAudioTask(String audioTrackFile, String pathToDownload) {
        audioTrack = audioTrackFile;
        path = pathToDownload;
    }


    @Override
    protected Exception doInBackground(String... f_url) {
        int count;

        InputStream input = null;
        OutputStream output = null;

        try {

            String audioFullPath = WorkoutPlanCache.getSTAudioPath();

            File audioFolder = new File(audioFullPath);
            File mp3 = new File(audioFolder, audioTrack);

            URL url = new URL(path);
            URLConnection connection = url.openConnection();
            // This connection is used only to read the content length; the bytes are read through
            // a separate url.openStream().
            connection.connect();

            int lenghtOfFile = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream(), 8192);

            // Output stream
            output = new FileOutputStream(mp3);

            byte data[] = new byte[1024];

            long total = 0;

            // Progress is the share of the reported length read so far, for example 512 of 2048
            // bytes gives 25.
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress((int) (total * 100 / lenghtOfFile));

                // writing data to file
                output.write(data, 0, count);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return e;
        } finally {
            // Runs whether the copy finished or failed, closing the output before the input.
            FileUtils.quietCloseStream(output);
            FileUtils.quietCloseStream(input);
        }

        return null;
    }

}
