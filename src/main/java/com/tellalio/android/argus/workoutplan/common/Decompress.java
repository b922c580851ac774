/*
 * Extracts a zip archive on a background thread into a target directory and reports its progress
 * through an IZip listener. The listener must be set with setZipListerner before unzip is called,
 * because every callback uses it directly. zip_onStart, zip_onError and zip_onSuccess run on the
 * worker thread. zip_onProgress is posted through a Handler, so it runs on the Looper thread that
 * created this object, and that thread must have a Looper. Entry names are appended straight onto
 * the location, so the location is expected to end with a separator.
 */
package com.tellalio.android.argus.workoutplan.common;

import android.os.Handler;
import android.os.Message;

import com.tellalio.android.argus.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Decompress {


    private IZip mZipListerner;


    public void setZipListerner(IZip zipListerner) {
        mZipListerner = zipListerner;
    }

    /**
     * zip_onStart gets the entry count, zip_onProgress gets the zero-based index of the entry
     * about to be extracted, and zip_onError gets the exception that ended extraction.
     */
    public interface IZip {
        void zip_onStart(int total);

        void zip_onProgress(int progress);

        void zip_onError(Exception ex);

        void zip_onSuccess();
    }

    private String mZipFile;
    private String mLocation;

    /**
     * Both streams are held as fields so the finally block in unzip can close whichever one is
     * still open when an exception interrupts a write.
     */
    private FileOutputStream fileOutputStream = null;

    private  ZipInputStream zin = null;

    /**
     * The progress Handler is created by a field initializer during construction, which ties it to
     * the constructing thread. dirChecker("") then makes sure the target directory exists.
     */
    public Decompress(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;

        dirChecker("");
    }

    // Forwards the index of the current zip entry to the listener
    private Handler progressHandler = new Handler(
            new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    int prg = msg.arg1;
                    mZipListerner.zip_onProgress(prg);
                    return true;
                }
            });


    /**
     * The archive is opened once as a ZipFile only to count its entries, and then read in order
     * through a ZipInputStream. The method returns at once, and results arrive only through the
     * listener.
     */
    public void unzip() {
        Thread backThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ZipFile f = new ZipFile(mZipFile);
                    mZipListerner.zip_onStart(f.size());
                    f.close();
                   FileInputStream fin = new FileInputStream(mZipFile);
                    zin = new ZipInputStream(fin);
                    ZipEntry ze = null;
                    int i = 0;
                    // For an archive of three entries, the progress values are 0, 1 and 2, and
                    // each one is sent before that entry is written.
                    while ((ze = zin.getNextEntry()) != null) {
                        Message msg = new Message();
                        msg.arg1 = i;
                        progressHandler.sendMessage(msg);
                        // The path check runs before anything is written. An entry that escapes
                        // the target directory throws, goes to zip_onError, and stops all
                        // remaining entries.
                        File target = resolveEntry(ze.getName());
                        if (!ze.isDirectory()) {
                            File parent = target.getParentFile();
                            // Parent directories are created here because a file entry can appear
                            // without a directory entry before it.
                            if (parent != null && !parent.isDirectory()) parent.mkdirs();
                            fileOutputStream = new FileOutputStream(target);
                            int lenght = 10240;
                            byte[] buffer = new byte[lenght];
                            int count = 0;
                            // read returns -1 at the end of the current entry, not at the end of
                            // the archive.
                            while ((count = zin.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, count);
                            }

                            zin.closeEntry();
                            FileUtils.quietCloseStream(fileOutputStream);

                        } else {
                            dirChecker(ze.getName());
                        }
                        i++;
                    }

                    mZipListerner.zip_onSuccess();
                } catch (Exception e) {
                    mZipListerner.zip_onError(e);
                } finally {
                    FileUtils.quietCloseStream(fileOutputStream);
                    FileUtils.quietCloseStream(zin);
                }

            }
        });

        backThread.start();

    }

    /**
     * Compares canonical paths. With a location of "/data/out/", the name "../x" resolves to
     * "/data/x" and throws. Appending the separator before the prefix test also rejects
     * "/data/output" when the base is "/data/out".
     */
    private File resolveEntry(String name) throws IOException {
        String basePath = new File(mLocation).getCanonicalPath();
        File target = new File(mLocation + name);
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return target;
    }

    /**
     * The result of mkdirs is ignored, so a directory that fails to be created only shows up
     * later, when a FileOutputStream inside it fails to open.
     */
    private void dirChecker(String dir) {
        File f = new File(mLocation + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }


}
