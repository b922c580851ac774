package com.tellalio.android.argus.utils;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTimeZone;

/**
 * Class that helps us to handle the email sending for log checkins
 * Implements business logic for the log files management
 */

public class LogsEmailSenderManager {

    private static final String LOCKED_FILE_SUFFIX = ".lck";
    private static final String LOG_TAG = LogsEmailSenderManager.class.getSimpleName();
    private static final String TECHNICAL_SUPPORT_PREFIX = "TS_";
    private static final String MOTION_PROCESSOR_SENSORS_LOGS_PREFIX = "motion_processor";
    private static final int AMOUNT_OF_FILE_TO_SEND = 10;
    private static final String ZIP_FILE_SUFFIX = ".zip";


    /**
     * This method will be used to create the intent with or without attachments
     * The method is static and the caller doesn't need to instantiate the object to call this method
     * @param filePath
     * @param id
     * @param userProfile
     * @return
     */
    public static Intent createIntent(String filePath, String id, UserProfile userProfile){

        // The subject uses the id and profile; the body uses the profile only.
        SendEmailIntentBuilder sender = new SendEmailIntentBuilder();
        String subject  = sender.createSubjectText(id, userProfile);
        String message = sender.createEmailMessage(userProfile);

        return sender.build(subject, message, "support@helpdesk.example", filePath);
    }


    /**
     * This method will create a TS_ZIP file and run the passed callback when the task is done
     * The logic is the following :
     * a/ we order all the log files by last modified and pick the 10 most recent ones
     * b/ we write the checkins to a file and add the motion log files of the oldest checkin's day
     * c/ we create the zip file based on all these files
     * @param listener
     */
    public void compressCheckInDetailsFile(ZipManager.ZipProcessListener listener, List<ICheckIn> checkInsFile) {
        FileCompressTask fileCompressTask = new FileCompressTask(listener, checkInsFile);
        // The listener is told that zipping has started on the calling thread, before the
        // background task runs.
        listener.onStartZipping();
        fileCompressTask.execute();
    }


    /**
     * Deletes the technical support zip files from the logs directory.
     */
    public static void purge() {
        try {
            File logsDirectory = new File(FileUtils.createExternalStorageFilePath("/logs"));

            //Only get into the purge if we have file to purge
            if ((!logsDirectory.exists()) || (logsDirectory.listFiles() == null))
                return;

            // The directory is listed a second time, so it is checked for null again; its contents
            // may have changed since the first listing.
            File filesArray[] = logsDirectory.listFiles();

            if (filesArray != null && filesArray.length > 0) {
                for (File file : filesArray) {
                    // Only technical-support archives (TS_ prefix and .zip suffix) are deleted.
                    // The result of delete() is ignored, so a file that cannot be deleted is left
                    // in place silently.
                    if (file.getName().startsWith(TECHNICAL_SUPPORT_PREFIX) && file.getName().endsWith(ZIP_FILE_SUFFIX) ) {
                        file.delete();
                    }
                }
            }

        } catch (Throwable throwable) {
            Log.e(LOG_TAG, "Error while attempting to purge the logs directory", throwable);
        }
    }



    /**
     * This method will write the data to the log directory
     *
     * @param checkIns persistable checkins that will be converted and written
     * @throws IOException
     */
    @Nullable
    private File writeCheckInsToFileInLogsDirectory(List<ICheckIn> checkIns) throws IOException {
        File myFile = null;

        //Only write the checkins if we have some
        if (checkIns != null && !checkIns.isEmpty()) {

            ICheckIn oldestCheckin = APIObjectUtils.getOldestCheckIn(checkIns);
            // The file is named after the oldest check-in. Unsynced check-ins with a null id get
            // "not_synced" in place of the id. The file name does not include the current time, so
            // writing the same oldest check-in again overwrites the earlier file.
            final String fileName = "ID_" + (oldestCheckin.getId() != null ? oldestCheckin.getId() : "not_synced") +
                    "__TS_" + oldestCheckin.getTimeStamp() + ".txt";


            //Export the file to the specific directories
            File logsDirectory = new File(FileUtils.createExternalStorageFilePath("/logs"));
            myFile = new File(logsDirectory.getPath(), fileName);

            FileOutputStream fileOutputStream = null;
            try {
                // Opened with append false, so an existing file is truncated. The stream is closed
                // in the finally block even if serialization throws.
                fileOutputStream = new FileOutputStream(myFile, false);

                //Parse the data into a JSON
                ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
                objectMapper.writeValue(fileOutputStream, checkIns);
            } finally {
                FileUtils.quietCloseStream(fileOutputStream);
            }
        }
        return myFile;
    }

    /**
     * Helper methods to encapsulate the checkin files with the log files
     * The method will create a list containing
     * a/ The checkin file in json format
     * b/ All the log files matching the checkins
     * @param checkInsFile
     * @throws IOException
     */
    private List<File> createFilesFromCheckIns(List<ICheckIn> checkInsFile) throws IOException {
        List<File> filesToZip = new ArrayList<>();
        final File file = writeCheckInsToFileInLogsDirectory(checkInsFile);

        if (file != null && file.exists())
            filesToZip.add(file);

        //Check if the motion file is existing and push it too


        long timeStampInDays = APIObjectUtils.getOldestCheckIn(checkInsFile).countTimestampInDays();
        final ArrayList<File> motions = getMotionLogsFile(getAllLogFiles(), timeStampInDays);
        filesToZip.addAll(motions);

        return filesToZip;
    }


    private String createTechnicalSupportFilePath() {
        // The archive goes inside the logs directory, where purge() looks for it. The millisecond
        // timestamp keeps successive archives apart.
        return FileUtils.createExternalStorageFilePath("/logs") + File.separator + TECHNICAL_SUPPORT_PREFIX + new Date().getTime() + ".zip";
    }

    /**
     * This method will get all the log files
     * We don't filter this list as it is not the role of these methods.
     * The NAMING of the log files must be respected !!!
     * @return a list of files containing the log files
     */
    private ArrayList<File> getAllLogFiles() {
        ArrayList<File> files;
        File logsDirectory = new File(FileUtils.createExternalStorageFilePath("/logs"));

        if (logsDirectory.exists()) {
            File[] rawFiles =  logsDirectory.listFiles();

            if (rawFiles != null) {

                files = new ArrayList<>(rawFiles.length);
                for (File file : rawFiles) {
                    files.add(file);
                }

            } else {files = new ArrayList<>();}
        } else {files = new ArrayList<>();}

        return files;
    }

    /**
     * This method will get the motion log files only
     * @param files
     * @param timestampInDays
     * @return
     */
    private ArrayList<File> getMotionLogsFile(ArrayList<File> files, long timestampInDays) {
        final String pattern = "_" + timestampInDays + "_";
        ArrayList<File> rv = new ArrayList<>();

        for (File file : files) {
            // A motion log is taken for a given day if its name contains "_<day>_", or if its
            // last-modified date falls on that day in the default time zone. For example, for day
            // 19000 the pattern is "_19000_".
            if (file.getName().startsWith(MOTION_PROCESSOR_SENSORS_LOGS_PREFIX) && (file.getName().contains(pattern) || DateUtils.countTimestampInDaysFromTimestampInMilliseconds(file.lastModified(), (DateTimeZone) null) == timestampInDays)) {
                rv.add(file);
            }
        }

        return rv;
    }


    /**
     * Get a list of sorted by Last modified files
     * @return
     */
    private ArrayList<File> getSortedByLastModifiedLogFiles() {
        ArrayList<File> logsFile;
        File logsDirectory = new File(FileUtils.createExternalStorageFilePath("/logs"));

        if (!logsDirectory.exists() || logsDirectory.listFiles() == null)
            return new ArrayList<>();

        logsFile = new ArrayList<>();

        File[] rawFiles =  logsDirectory.listFiles();

        if (rawFiles != null && rawFiles.length > 0) {
            for (File file : rawFiles) {
                if (file != null) {
                    logsFile.add(file);
                }
            }
        }

        Collections.sort(logsFile, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Sorts newest first. Equal timestamps compare as 0, so files with the same
                // timestamp keep their listing order.
                return rhs.lastModified() < lhs.lastModified() ? -1 : (rhs.lastModified() == lhs.lastModified() ? 0 : 1);
            }
        });

        return logsFile;
    }

    /**
     * Check if a file should be zipped and return the first [numberOfFiles] in the list passed as parameter
     * @param sortedFiles
     * @param numberOfFiles
     * @return
     */
    private ArrayList<File> filesToZip(ArrayList<File> sortedFiles, int numberOfFiles) {
        ArrayList<File> filesToZip = new ArrayList<>();
        // Skipped files do not count toward the limit. For example, with a limit of 10 the result
        // is the 10 newest eligible files, or fewer if there are not that many.
        for (File file : sortedFiles) {
            if (shouldFileBeZipped(file)) {
                filesToZip.add(file);
            } else { continue; }

            if (filesToZip.size() == numberOfFiles) {
                break;
            }
        }

        return filesToZip;
    }

    /**
     * Check if a file should be zipped or not
     * @param file
     * @return
     */
    private boolean shouldFileBeZipped(File file) {
        final String fileName = file.getName();
        // Lock files, motion logs and existing zips are excluded. Motion logs are added
        // separately, filtered by day.
        return !(((fileName.endsWith(LOCKED_FILE_SUFFIX))
                || (fileName.startsWith(MOTION_PROCESSOR_SENSORS_LOGS_PREFIX))
                || (fileName.endsWith(ZIP_FILE_SUFFIX))));
    }

    /**
     * Compresses the log files asynchronously
     */
    private class FileCompressTask extends AsyncTask {

        private ZipManager.ZipProcessListener listener;
        private List<ICheckIn> checkInsFile;

        public FileCompressTask(ZipManager.ZipProcessListener listener, List<ICheckIn> checkInsFile) {
            this.listener = listener;
            this.checkInsFile = checkInsFile;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // the earlier reports' zips go before this report's zip is written
                purge();

                ArrayList<File> sortedFiles = getSortedByLastModifiedLogFiles();
                ArrayList<File> filesToZip = filesToZip(sortedFiles, AMOUNT_OF_FILE_TO_SEND);

                //---------------------------------
                //Handle the check in files
                //---------------------------------
                if (checkInsFile != null) {
                    // Check-in files are added after the capped list, so the archive can hold more
                    // than AMOUNT_OF_FILE_TO_SEND files.
                    filesToZip.addAll(createFilesFromCheckIns(checkInsFile));
                }

                ZipManager compress = new ZipManager(listener);
                compress.zip(filesToZip, createTechnicalSupportFilePath());

            } catch (Exception e) {
                // A failure here is logged and reported to the listener on the main thread, as
                // ZipManager reports its own results.
                Log.e(LOG_TAG, "Error attempting to compress a file", e);
                new Handler(Looper.getMainLooper()).post(() -> listener.onErrorZipping(e));
            }
            return null;
        }
    }
}
