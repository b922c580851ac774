/*
 * Downloads a program audio zip archive on a background thread and streams it to a fixed file in
 * the program directory, reporting percentage progress as it goes. It then unpacks the archive
 * into the program audio directory and finishes the calling activity. The caller executes the task
 * with a pair of URL and IDownloadHandler, and the handler supplies the progress bar, the progress
 * text and the activity to finish. Every outcome closes the activity with RESULT_OK. Success or
 * failure travels in the boolean result extra: true for a finished unzip or a cancel, and false
 * for an unzip error, an offline start or a failed download.
 */
package com.tellalio.android.argus.workoutplan.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.workoutplan.common.Decompress;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlanCache;
import com.squareup.picasso.Downloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownloadUtils {
    /**
     * The Class Result.
     */
    public static class Result {

        /**
         * Instantiates a new result.
         *
         * @param downloadStatus the download status
         * @param file           the file
         */
        Result(int downloadStatus, File file) {
            // Carries the task's final status and the archive. The file is null when the download
            // threw. The status is still DOWNLOADING when the device was offline or the download
            // threw, and onPostExecute treats that as failure.
            this.DownloadStatus = downloadStatus;
            this.file = file;
        }

        /**
         * The DownloadStatus.
         */
        int DownloadStatus;
        /**
         * The file.
         */
        File file;
    }


    /**
     * The Class DownloadProgramAudioTask.
     */
    public static class DownloadProgramAudioTask extends
            AsyncTask<Pair<String, IDownloadHandler>, Integer, Result> {

        /**
         * The Constant MAX_BUFFER_SIZE.
         */
        private static final int MAX_BUFFER_SIZE = 1024;
        /**
         * The status.
         */
        private int status;
        /**
         * The Constant DOWNLOADING.
         */
        public static final int DOWNLOADING = 0;
        /**
         * The Constant COMPLETE.
         */
        public static final int COMPLETE = 1;
        /**
         * The Constant CANCELLED.
         */
        public static final int CANCELLED = -1;
        /**
         * The Constant NO_CONNECTION.
         */
        public static final int NO_CONNECTION = -2;
        /**
         * The Constant PROGRAM_AUDIO.
         */
        private static final String PROGRAM_AUDIO = "program_audio.zip";
        /**
         * The Constant RESULT.
         */
        private static final String RESULT = "result";

        /**
         * The d.
         */
        private Drawable d;

        /**
         * The out.
         */
        private FileOutputStream out;
        /**
         * The stream.
         */
        private BufferedInputStream stream;
        /**
         * The conn.
         */
        private HttpURLConnection conn;
        /**
         * The downloaded.
         */
        private double fileSize, downloaded;
        /**
         * The data.
         */
        Pair<String, IDownloadHandler> data;
        /**
         * The handler.
         */
        IDownloadHandler handler;

        /**
         * AsyncTask calls this on the UI thread in place of onPostExecute after a cancel. It reads
         * the data field, so it relies on doInBackground having stored the pair first. It closes
         * the activity with result true, the same as the CANCELLED branch of onPostExecute.
         */
        @Override
        protected void onCancelled() {
            status = CANCELLED;
            // A screen cancelled while it is recreated is not finished, so its new instance stays.
            if (!data.second.getActivity().isChangingConfigurations()) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(RESULT, true);
                data.second.getActivity().setResult(Activity.RESULT_OK,
                        returnIntent);
                data.second.getActivity().finish();
            }
            super.onCancelled();
        }


        /**
         * Instantiates a new download program audio task.
         */
        public DownloadProgramAudioTask() {
            // Every task starts in DOWNLOADING, which the read loop in doInBackground needs in
            // order to run at all. An AsyncTask runs only once, so this state is never reset.
            d = null;
            conn = null;
            fileSize = downloaded = 0;
            status = DOWNLOADING;
        }

        /**
         * Gets the destination file.
         *
         * @return the destination file
         */
        public File getDestinationFile() {
            // Fixed path under the program directory. onPostExecute deletes this file after
            // unzipping, whether the unzip succeeds or fails.
            String dirPath = WorkoutPlanCache.getProgramPath();
            File file = new File(dirPath, PROGRAM_AUDIO);
            return file;
        }

        @Override
        protected Result doInBackground(Pair<String, IDownloadHandler>... params) {
            // The field is set before anything else because onProgressUpdate, onPostExecute and
            // onCancelled all reach the handler through it.
            data = params[0];
            handler = data.second;
            File downloadedFile = null;
            InputStream is = null;
            try {
                // When offline nothing is downloaded, and the Result keeps status DOWNLOADING with
                // a null file, which is reported as failure.
                if (InternetReachabilityManager.isOnline()) {
                    downloadedFile = getDestinationFile();
                    Downloader.Response response = Utils
                            .getResponse(data.first);
                    // Opened in overwrite mode, so any leftover archive from an earlier run is
                    // replaced rather than extended.
                    out = new FileOutputStream(downloadedFile, false);
                    // This local array hides the data field for the rest of the block; the URL was
                    // already read from the pair above. Each read takes up to 2048 bytes.
                    byte data[] = new byte[2048];
                    int count;
                    fileSize = response.getContentLength();
                    downloaded = 0;
                    is = response.getInputStream();
                    // Reads until end of stream, a cancel, or the status leaving DOWNLOADING.
                    while (status == DOWNLOADING) {
                        count = is.read(data, 0, data.length);
                        // End of stream reports 100 so the bar ends full.
                        if (count <= 0) {
                            publishProgress(100);
                            break;
                        }

                        if (isCancelled()) {
                            break;
                        }
                        out.write(data, 0, count);
                        downloaded += count;
                        // Percentage of the reported content length; for example, 512 of 2048
                        // bytes gives 25.
                        publishProgress((int) ((downloaded) / (double) fileSize * 100));

                    }
                    // A loop left through isCancelled also arrives here with DOWNLOADING and is
                    // marked COMPLETE. AsyncTask then calls onCancelled rather than onPostExecute.
                    if (status == DOWNLOADING)
                        status = COMPLETE;

                }
            } catch (Exception dex) {
                // On any exception the partial archive is removed and the Result carries a null
                // file. The status is left as it was, so onPostExecute reports false.
                if (downloadedFile.exists())
                    downloadedFile.delete();
                downloadedFile = null;
            } finally {
                // Both streams are closed on every path: success, cancel and failure.
                FileUtils.quietCloseStream(is);
                FileUtils.quietCloseStream(out);
            }
            return new Result(status, downloadedFile);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread. The value is already a percentage and is shown as text such
            // as (25)%.
            data.second.getProgressBar().setProgress((Integer) values[0]);
            data.second.getProgressText().setText(String.format("(%d)%%", values[0]));

        }

        @Override
        protected void onPostExecute(final Result result) {
            // Only a complete download is unpacked, and the unzip callbacks finish the activity,
            // so this branch does not finish it directly.
            if (result.DownloadStatus == COMPLETE) {
                data.second.getProgressText().setText(
                        "Decompressing Files ...");
                String dirPath = WorkoutPlanCache
                        .getProgramAudioPath();
                Decompress d = new Decompress(result.file.getAbsolutePath(), dirPath + "/");

                // Each terminal callback deletes the archive and then finishes the activity.
                // zip_onStart sets the bar maximum that zip_onProgress divides by.
                d.setZipListerner(new Decompress.IZip() {
                    @Override
                    public void zip_onSuccess() {
                        result.file.delete();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(RESULT, true);
                        data.second.getActivity().setResult(Activity.RESULT_OK,
                                returnIntent);
                        data.second.getActivity().finish();
                    }

                    @Override
                    public void zip_onError(Exception e) {
                        result.file.delete();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(RESULT, false);
                        data.second.getActivity().setResult(Activity.RESULT_OK,
                                returnIntent);
                        data.second.getActivity().finish();
                    }

                    @Override
                    public void zip_onProgress(int progress) {
                        // Progress is counted against the maximum from zip_onStart; for example,
                        // 10 of a maximum of 40 shows (25)%.
                        data.second.getProgressBar().setProgress(progress);
                        data.second
                                .getProgressText()
                                .setText(
                                        String.format(
                                                "(%d)%%",
                                                Math.round(((float) progress / (float) data.second.getProgressBar().getMax() * 100))));

                    }

                    @Override
                    public void zip_onStart(int length) {
                        data.second.getProgressBar().setMax((int) length);

                    }
                });
                d.unzip();
            } else if (result.DownloadStatus == CANCELLED) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(RESULT, true);
                data.second.getActivity().setResult(Activity.RESULT_OK,
                        returnIntent);
                data.second.getActivity().finish();
            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra(RESULT, false);
                data.second.getActivity().setResult(Activity.RESULT_OK,
                        returnIntent);
                data.second.getActivity().finish();
            }
        }

    }
}
