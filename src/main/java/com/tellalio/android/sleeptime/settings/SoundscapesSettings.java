/*
 * Stores the soundscape playback settings in one private SharedPreferences file: duration, volume,
 * the start-with-alarm flag, the selected track's local path and a cached soundscape list kept as
 * a JSON string. Each getter returns a fixed default when its key was never written. Each setter
 * saves through apply(), so a read in the same process sees the new value at once while the disk
 * write may still be pending.
 */
package com.tellalio.android.sleeptime.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.instantheartrate.viewwrapper.SoundscapeDataItemWrapper;

/*
    In particular - volume (real), duration (a minute) and checkbox (playback with alarm)
*/

public class SoundscapesSettings {

    private final static String SELECTED_SOUNDSCAPE = "selected_soundscape";
    public final static String DURATION_COUNT = "durationCount";
    public final static String MUSIC_VOLUME = "music_volume";
    public final static String START_WHEN_ALARM_SET = "Start_When_Alarm_Set";
    private final static String SOUNDSCAPE_SHARED_PREFERENCES = "SOUNDSCAPE_SHARED_PREFERENCES";
    private final static String CACHED_SOUNDSCAPES = "cached soundscapes";

    private final Context context = ApplicationContextProvider.getApplicationContext();
    /**
     * Each instance opens the preferences file once, when it is constructed, using the application
     * context.
     */
    private final SharedPreferences sharedPreferences = context.getSharedPreferences(SOUNDSCAPE_SHARED_PREFERENCES, Context.MODE_PRIVATE);

    public int getSoundscapeDuration() {
        // Returns 60 until a duration has been saved.
        return sharedPreferences.getInt(DURATION_COUNT, 60);
    }

    public void setSoundScapeDuration(int duration) {
        sharedPreferences.edit().putInt(DURATION_COUNT, duration).apply();
    }

    public float getSoundscapeVolume() {
        // Returns 0.5 until a volume has been saved.
        return sharedPreferences.getFloat(MUSIC_VOLUME, 0.5f);
    }

    public void setSoundScapeVolume(float volume) {
        sharedPreferences.edit().putFloat(MUSIC_VOLUME, volume).apply();
    }

    public void setStartWhenAlarmSet(boolean set) {
        sharedPreferences.edit().putBoolean(START_WHEN_ALARM_SET, set).apply();
    }

    public boolean getStartWhenAlarmSet() {
        return sharedPreferences.getBoolean(START_WHEN_ALARM_SET, false);
    }

    public void setSoundscapeFilePath(SoundscapeDataItemWrapper item) {
        // Only the item's local URL is kept, not the wrapper, so item must not be null.
        sharedPreferences.edit().putString(SELECTED_SOUNDSCAPE, item.getLocalUrl()).apply();
    }

    public String getSoundscapeFilePath() {
        // Null until a soundscape is chosen, and again after clearSoundscapeFilePath.
        return sharedPreferences.getString(SELECTED_SOUNDSCAPE, null);
    }

    public void clearSoundscapeFilePath() {
        // Putting a null string removes the key, so the getter falls back to its null default.
        sharedPreferences.edit().putString(SELECTED_SOUNDSCAPE, null).apply();
    }

    public String getCachedSoundscapes() {
        // Returns an empty string rather than null when nothing has been cached, so callers must
        // check for emptiness before parsing.
        return sharedPreferences.getString(CACHED_SOUNDSCAPES, "");
    }

    public void saveCachedSoundscapes(String json) {
        sharedPreferences.edit().putString(CACHED_SOUNDSCAPES, json).apply();
    }
}
