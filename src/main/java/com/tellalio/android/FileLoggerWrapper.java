/*
 * Adapts the app's byte-level Log.Logger calls to a java.util.logging Logger that writes to a
 * file. The constructor turns the process name into a short, file-safe label and opens the first
 * file. swapFileHandler can be called again later to detach the current file handler and attach
 * one on a freshly named file. log maps the byte level through a static table and passes the tag
 * and message on.
 */
package com.tellalio.android;

import com.tellalio.android.argus.utils.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

class FileLoggerWrapper implements Log.Logger {

  private FileHandler mFileHandler;
  private final Logger mLogger;
  private final String mLogPathFormat;
  private final String mProcessName;

  /**
   * Levels 0 and 1 both map to FINEST and 6 and 7 both map to SEVERE; a byte outside 0 to 7 has no
   * entry in this map.
   */
  protected static final HashMap<Byte, Level> LOG_LEVEL_TO_LOGGER_LEVEL = new HashMap<>();
  static {
    LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 0, Level.FINEST);
    LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 1, Level.FINEST);
    LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 2, Level.FINER);
    LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 3, Level.FINE);
    LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 4, Level.INFO);
    LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 5, Level.WARNING);
    LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 6, Level.SEVERE);
    LOG_LEVEL_TO_LOGGER_LEVEL.put((byte) 7, Level.SEVERE);
  }

  public FileLoggerWrapper(Logger logger, String processName, String logPathFormat) {
    mLogPathFormat = logPathFormat;
    mLogger = logger;
    // The main process name maps to "main"; for a secondary process
    // "com.tellalio.android.argus:sync" the prefix is stripped, giving "sync", and any
    // non-alphanumeric character becomes "_".
    if (processName == null || processName.equals("com.tellalio.android.argus")) {
      mProcessName = "main";
    } else {
      if (processName.startsWith("com.tellalio.android.argus:")) {
        processName = processName.substring("com.tellalio.android.argus:".length());
      }
      mProcessName = processName.replaceAll("[^a-zA-Z0-9]", "_");
    }
    swapFileHandler();
  }

  public void swapFileHandler() {
    if (mFileHandler != null) {
      mLogger.removeHandler(mFileHandler);
    }
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
    // The format gets three arguments in this order: the process label, a yyyyMMddHHmmssSSS
    // timestamp and System.nanoTime. The nanoTime value separates files opened within the same
    // millisecond.
    File logFile = new File(String.format(
        Locale.US, mLogPathFormat, mProcessName, df.format(new Date()), System.nanoTime()));
    // Any failure is swallowed. The old handler has already been removed by then, so the logger is
    // left with no file handler.
    try {
      logFile.getParentFile().mkdirs();
      // The second argument, true, opens the file in append mode, so an existing file at that path
      // is extended rather than truncated.
      mFileHandler = new FileHandler(logFile.getAbsolutePath(), true);
      mFileHandler.setFormatter(new SimpleFormatter());
      mLogger.addHandler(mFileHandler);
      mLogger.setLevel(Level.ALL);
    } catch (Throwable throwable) {
// Could Not Init File Handler
    }
  }

  @Override
  public void log(byte aLogLevel, String aTag, String aMessage, Throwable aThrowable) {
    mLogger.logp(LOG_LEVEL_TO_LOGGER_LEVEL.get(aLogLevel), aTag, "", aMessage);
  }

}
