/*
 * Packs a list of files into one zip archive on a background AsyncTask and reports the outcome to
 * a listener. zip() starts a ZippingTask. Its doInBackground copies each file into its own entry
 * and records either the output path or the exception in a ZippingResponse. onPostExecute then
 * runs on the main thread and calls the matching listener method.
 */
package com.tellalio.android.argus.utils;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipManager
{
    /**
     * 8 KiB, used both as the BufferedInputStream size and as the chunk copied per read.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final String LOG_TAG = "ZipManager";

    public interface ZipProcessListener
    {
        void onStartZipping();
        void onSuccessZipping(String zipFileName);
        void onErrorZipping(Exception e);
    }

    private ZipProcessListener mZipProcessListener;

    public ZipManager(ZipProcessListener zipProcessListener)
    {
        mZipProcessListener = zipProcessListener;
    }

    public void zip(List<File> files, String outputFile)
    {
        ZippingTask zippingTask = new ZippingTask(files,outputFile);
        zippingTask.execute();
    }

    /**
     * A missing output file is ignored.
     */
    private void deleteFile(String outputFileNme)
    {
        File outputFile = new File(outputFileNme);
        if(outputFile.exists())
        {
            outputFile.delete();
        }
    }

    /**
     * data is set only on success and exception only on failure; isError() picks the listener
     * callback.
     */
    private class ZippingResponse
    {
        private String data;
        private Exception exception;

        boolean isError()
        {
            return exception!=null;
        }
    }

    private class ZippingTask extends AsyncTask<Void, Void, ZippingResponse>
    {
        private List<File> files;
        private String outputName;

        public ZippingTask(List<File> files,String outputName)
        {
            this.files = files;
            this.outputName = outputName;
        }

        @Override
        protected ZippingResponse doInBackground(Void... params)
        {
            ZippingResponse zippingResponse = new ZippingResponse();

            FileOutputStream fileOutputStream = null;
            ZipOutputStream zos = null;
            try
            {
                fileOutputStream = new FileOutputStream(outputName);
                zos = new ZipOutputStream(fileOutputStream);
                byte data[] = new byte[BUFFER_SIZE];
                for(File file:files)
                {
                    // The file is opened outside the inner try, so a file that cannot be opened
                    // fails the whole archive through the outer catch. Read or entry errors inside
                    // the inner try only skip that file.
                    FileInputStream fileInputStream = new FileInputStream(file.getAbsolutePath());
                    BufferedInputStream origin = null;
                    try
                    {
                        origin = new BufferedInputStream(fileInputStream, BUFFER_SIZE);
                        // Entries use the bare file name. A duplicate name makes putNextEntry
                        // throw a ZipException, which is logged, and that file is skipped.
                        ZipEntry entry = new ZipEntry(file.getName());
                        zos.putNextEntry(entry);

                        int count;

                        while((count = origin.read(data, 0, BUFFER_SIZE)) != -1)
                        {
                           zos.write(data, 0, count);
                        }

                    }
                    catch (IOException e)
                    {
                        Log.w(LOG_TAG, "Could not zip file " + file.getAbsolutePath() + "!", e);
                    }
                    finally
                    {
                        FileUtils.quietCloseStream(origin);
                    }
                }
                // Closing here writes the zip's central directory before success is reported; the
                // closes in finally then act on streams that are already closed.
                FileUtils.quietCloseStream(zos);

                Log.i(LOG_TAG, "Created zip file \"" + outputName + "\"!");

                zippingResponse.data = outputName;
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "Error while zipping file!", e);

                zippingResponse.exception = e;
                // The streams are closed before deleteFile, so the partial archive is released
                // before it is removed.
                FileUtils.quietCloseStream(zos);
                FileUtils.quietCloseStream(fileOutputStream);

                deleteFile(outputName);
            }
            finally
            {
                FileUtils.quietCloseStream(zos);
                FileUtils.quietCloseStream(fileOutputStream);
            }

            return zippingResponse;
        }

        @Override
        protected void onPostExecute(ZippingResponse response)
        {
            super.onPostExecute(response);
            // Runs on the main thread after doInBackground, and the listener must be non-null
            // here.
            if(response.isError())
            {
                mZipProcessListener.onErrorZipping(response.exception);
            }
            else
            {
                mZipProcessListener.onSuccessZipping(response.data);
            }
        }
    }
}
