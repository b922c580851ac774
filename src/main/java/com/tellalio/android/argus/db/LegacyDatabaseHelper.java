package com.tellalio.android.argus.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellalio.android.argus.utils.Log;

import java.io.File;

/**
 * Base for helpers that open their database so the SQLiteOpenHelper create and upgrade callbacks
 * import data from an older database file.
 */
abstract public class LegacyDatabaseHelper extends SQLiteOpenHelper {

  /** The application context */
  protected final Context applicationContext;

  abstract public String getLegacyDatabaseName();

  /**
   * Runs the statements in array order and stops at the first one that throws.
   */
  protected void execAll(String[] eventSchemaSQL, SQLiteDatabase db) {
    for(String sql:eventSchemaSQL) {
      db.execSQL(sql);
    }
  }

  public LegacyDatabaseHelper(Context context, String databaseName,
      SQLiteDatabase.CursorFactory factory, int dbVersion) {
    super(context, databaseName, factory, dbVersion);
    applicationContext = context;
  }

  /**
   * Used to activate the database.
   */
  private void triggerDatabaseUpgradeIfNeeded() {
    SQLiteDatabase db = null;
    try {
      // Opening a writable database is what runs onCreate or onUpgrade.
      db = getWritableDatabase();
    }
    finally {
      if((db != null) && db.isOpen()) {
        db.close();
      }
    }
  }

  /**
   * Upgrades to legacy database (if available) to SleepTime lastest DB model.
   * This will open the database triggering the internal upgrade logic.
   * Then will close the database.
   * Will also delete the legacy DB file.
   * @param context
   *             the current context.
   * @param legacyDatabaseFile
   *             the legacy database fie to upgrade.
   *             The upgrade will be skipped if an invalid file is used.
   */
  public void upgradeDatabase(Context context, File legacyDatabaseFile) {
    final String logTAG = context.getClass().getSimpleName();
    try {
      // A null or missing file skips the upgrade and is only logged.
      if((legacyDatabaseFile != null) && legacyDatabaseFile.exists()) {
        final long nanoStart = System.nanoTime();
        triggerDatabaseUpgradeIfNeeded();
        // Closed before the old file is deleted, so no connection is open while the file is
        // removed.
        close();
        final long nanoEnd = System.nanoTime();
        // Nanoseconds are divided by 1,000,000 to give milliseconds; for example, 2,500,000 ns
        // logs as 2.5.
        Log.i(logTAG, "Sleep Time database transfer time: " + ((nanoEnd - nanoStart) / (1000d*1000d)) + " [ms]");
        deleteLegacyDatabase(legacyDatabaseFile);
      } else {
        Log.i("Legacy database not specified or not found - no upgrade performed");
      }
    }
    catch(Throwable e) {
      Log.e(logTAG, "Could not execute database upgrade!", e);
    }
  }

  protected void deleteLegacyDatabase(File legacyDatabaseFile) {
    final String message = "Unable to delete legacy file: " + legacyDatabaseFile.getAbsolutePath();
    try {
      boolean deleted = legacyDatabaseFile.delete();
      // File.delete reports failure through false, not by throwing.
      if (!deleted) {
        Log.e(message);
      }
    } catch(Throwable e) {
      Log.e(message, e);
    }
  }

}
