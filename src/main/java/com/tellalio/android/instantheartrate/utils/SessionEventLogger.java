/*
 * Counts named events in a private SharedPreferences file, one int per event string. A
 * soft-referenced singleton is rebuilt whenever the garbage collector has cleared it. A static
 * flag makes sure the stored counts are wiped only once per process, so the counts cover the
 * current process run. Call event to increment a count and getCount to read it.
 */
package com.tellalio.android.instantheartrate.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.lang.ref.SoftReference;

public class SessionEventLogger {
  private static final String PREF = "SessionLoggerPreferences";

  /**
   * The soft reference lets the instance be reclaimed under memory pressure, and get recreates it
   * on demand.
   */
  private static SoftReference<SessionEventLogger> loggerInstance;
  private static boolean countsCleared;
  private SharedPreferences preferences;

  public static SessionEventLogger get() {
    if (loggerInstance == null || loggerInstance.get() == null) {
      Context c = ApplicationContextProvider.getApplicationContext();
      loggerInstance = new SoftReference<SessionEventLogger>(new SessionEventLogger(c));
    }
    return loggerInstance.get();
  }

  /**
   * The first instance in the process clears the stored counts; one rebuilt after the soft
   * reference was cleared keeps them.
   */
  private SessionEventLogger(Context context) {
    preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    if (!countsCleared) {
      preferences.edit().clear().apply();
      countsCleared = true;
    }
  }

  public void event(String event) {
    // Reads, adds one and writes back; for example, a stored 2 becomes 3. Events never seen before
    // start from 0.
    preferences.edit().putInt(event, preferences.getInt(event, 0) + 1).apply();
  }

  public int getCount(String event) {
    // Returns 0 for events never recorded since the counts were cleared.
    return preferences.getInt(event, 0);
  }
}
