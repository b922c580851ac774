/*
 * Declares a typed key-value store in the shape of Android SharedPreferences. Readers call getters
 * that take a default value, writers get an Editor from edit(), chain put and remove calls, and
 * then end with commit or apply. Listeners receive both the store and the changed key.
 */
package com.tellalio.android.argus.db.simple;

import java.util.Set;

/**
 * Simple interface for key value storage.
 */
public interface PersistentProperties {
    interface OnPersistentPropertiesChangeListener {
        void onPersistentPropertiesChanged(PersistentProperties properties, String key);
    }

    interface Editor {
        /**
         * Each put method returns an Editor, so calls can be chained.
         */
        Editor putBoolean(String key, boolean value);

        Editor putFloat(String key, float value);

        Editor putInt(String key, int value);

        Editor putLong(String key, long value);

        Editor putString(String key, String value);

        <T> Editor putObject(String key, T value);

        Editor remove(String key);

        Editor clear();

        /**
         * commit reports its outcome as a boolean, while apply returns nothing.
         */
        boolean commit();

        void apply();
    }

    Set<String> getKeys();

    boolean contains(String key);

    boolean getBoolean(String key, boolean defValue);

    float getFloat(String key, float defValue);

    int getInt(String key, int defValue);

    long getLong(String key, long defValue);

    String getString(String key, String defValue);

    <T> T getObject(String key, Class<T> type, T defValue);

    Editor edit();

    void registerOnSharedPreferenceChangeListener(OnPersistentPropertiesChangeListener listener);

    void unregisterOnSharedPreferenceChangeListener(OnPersistentPropertiesChangeListener listener);
}
