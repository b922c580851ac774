/*
 * Wraps one named SharedPreferences file and reads or writes values through typed key objects.
 * Each key knows its name and default, and how to read and write its own type, so the helper only
 * passes its preferences instance along.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides type safe access to SharedPreferences
 */
public class PreferencesHelper {
    private static final int DEFAULT_MODE = Context.MODE_PRIVATE;
    private SharedPreferences mPreferences;

    public static PreferencesHelper of(Context context, String name) {
        return new PreferencesHelper(context, name, DEFAULT_MODE);
    }

    public static PreferencesHelper of(Context context, String name, int mode) {
        return new PreferencesHelper(context, name, mode);
    }

    private PreferencesHelper(Context context, String name, int mode) {
        mPreferences = context.getSharedPreferences(name, mode);
    }

    /**
     * Delegates to the key, so the key's subclass decides the stored type and the default returned
     * when nothing is stored.
     */
    public <T> T getPreference(PreferenceKey<T> preferenceKey) {
        return preferenceKey.retrieveValue(mPreferences);
    }

    public <T> void setPreference(PreferenceKey<T> preferenceKey, T value) {
        preferenceKey.setValue(mPreferences, value);
    }

    /**
     * Keys carry a name and a value type; subclasses supply the default and the read and write
     * logic.
     */
    public static abstract class PreferenceKey<T> {

        private final String key;
        private final Class<T> valueType;

        protected PreferenceKey(String key, Class<T> valueType) {
            this.key = key;
            this.valueType = valueType;
        }

        public String getKey() {
            return key;
        }

        public abstract T getDefaultValue();

        public abstract T retrieveValue(SharedPreferences preferences);

        public abstract void setValue(SharedPreferences preferences, T value);
    }

    public static abstract class BooleanPreferenceKey extends PreferenceKey<Boolean> {

        public BooleanPreferenceKey(String key) {
            super(key, Boolean.class);
        }

        @Override
        public Boolean retrieveValue(SharedPreferences preferences) {
            // Returns getDefaultValue() when nothing is stored under the key.
            return preferences.getBoolean(getKey(), getDefaultValue());
        }

        @Override
        public void setValue(SharedPreferences preferences, Boolean value) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background; value must not be null because it is unboxed to a primitive boolean.
            preferences.edit().putBoolean(getKey(), value).apply();
        }
    }
}
