/*
 * Crash handler that, when given a path format, logs the uncaught exception, writes its stack
 * trace to a timestamped file and then passes the exception on. It hands off to whatever handler
 * was the default when it was constructed, so installing it as the new default chains the two.
 */
package com.tellalio.android;

import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class FileLoggingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

  private static final String LOG_TAG = FileLoggingUncaughtExceptionHandler.class.getSimpleName();
  private final Thread.UncaughtExceptionHandler mDefaultUEH;
  private final String mCrashLogFilePathFormat;

  public FileLoggingUncaughtExceptionHandler(String crashLogFilePathFormat) {
    mCrashLogFilePathFormat = crashLogFilePathFormat;
    mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    try {
      // This inner try keeps a failure while writing the crash file from skipping the call to the
      // previous default handler below.
      try {
        if(mCrashLogFilePathFormat != null) {
          Log.wtf(LOG_TAG, "CRASH: UncaughtException!", ex);
          Writer result = new StringWriter();
          PrintWriter printWriter = new PrintWriter(result);
          ex.printStackTrace(printWriter);
          String stacktrace = result.toString();
          printWriter.close();
          SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
          // The format takes two arguments: a yyyyMMddHHmmssSSS timestamp and System.nanoTime.
          String path = String.format(
              Locale.US,
              mCrashLogFilePathFormat,
              df.format(new Date()),
              System.nanoTime());
          FileUtils.ensureDirectoriesExists(path);
          writeToFile(stacktrace, path);
        }
      } catch (Throwable t) {
        Log.wtf(LOG_TAG, "Could not handle UncaughtException!", t);
      }
      mDefaultUEH.uncaughtException(thread, ex);
    } catch (Throwable t) {
      try {
        Log.wtf(LOG_TAG, "Could not handle UncaughtException!", t);
      } catch (Throwable ignored) {
      }
    }
  }

  private void writeToFile(String currentStacktrace, String fullfileName) {
    BufferedWriter bos = null;
    try {
      // FileWriter opens without append, so any existing file at this path is overwritten. Write
      // errors are logged, not rethrown, and the writer is closed in finally.
      bos = new BufferedWriter(new FileWriter(fullfileName));
      bos.write(currentStacktrace);
      bos.flush();
    } catch(Throwable aThrowable) {
      Log.e(LOG_TAG, "Could not write crash log file!", aThrowable);
    } finally {
      FileUtils.quietCloseWriter(bos);
    }
  }
}
