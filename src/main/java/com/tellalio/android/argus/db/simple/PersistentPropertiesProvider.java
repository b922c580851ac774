/*
 * Keeps one in-memory map per file, from key to Jackson tree, and loads it from the Smile file
 * when the instance is made. Getters read that map under the instance lock and check node types.
 * An Editor stages puts and removals, and commit applies them to the map, rewrites the whole file,
 * then tells the listeners of every changed key. Every change goes through an editor.
 */
package com.tellalio.android.argus.db.simple;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Key-value properties kept in a file as one Jackson Smile object (key to JSON value); objects are
 * stored as their Jackson tree. There is one instance per file.
 */
public final class PersistentPropertiesProvider {

    private static final String LOG_TAG = "PersistentPropertiesProvider";

    /**
     * Keyed by absolute path, so two File objects for one path share one map and one set of
     * listeners. No code here removes an entry, so each instance lives as long as the class.
     */
    private static final Map<String, PersistentProperties> INSTANCES = new HashMap<>();

    private PersistentPropertiesProvider() {
    }

    /**
     * Synchronized, so two threads asking for the same new path still get a single instance.
     */
    public static synchronized PersistentProperties getInstance(File file) {
        final String path = file.getAbsolutePath();
        PersistentProperties properties = INSTANCES.get(path);

        if (properties == null) {
            properties = new FileProperties(file);
            INSTANCES.put(path, properties);
        }
        return properties;
    }

    private static final class FileProperties implements PersistentProperties {
        private final File mFile;
        private final ObjectMapper mMapper = ObjectMapperProvider.getSharedSmileInstance();
        private final Map<String, JsonNode> mValues = new LinkedHashMap<>();
        private final List<OnPersistentPropertiesChangeListener> mListeners = new CopyOnWriteArrayList<>();

        FileProperties(File file) {
            mFile = file;
            // The file is read synchronously, on whatever thread first calls getInstance for this
            // path.
            load();
        }

        private void load() {
            // A missing or zero-length file simply means there are no properties yet.
            if (!mFile.exists() || mFile.length() == 0) {
                return;
            }
            try {
                final Map<String, JsonNode> stored = mMapper.readValue(mFile, new TypeReference<LinkedHashMap<String, JsonNode>>() {
                });
                if (stored != null) {
                    mValues.putAll(stored);
                }
            } catch (IOException e) {
                // A file that cannot be read is logged, not thrown. The map stays empty, and the
                // next commit overwrites the file.
                Log.e(LOG_TAG, "Could not read " + mFile, e);
            }
        }

        private boolean store() {
            final File parent = mFile.getParentFile();
            // The whole map is first written to "<name>.tmp" and then renamed over the real file.
            // An interrupted write then leaves the old file whole.
            final File temporary = new File(parent, mFile.getName() + ".tmp");
            try {
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    return false;
                }
                mMapper.writeValue(temporary, mValues);
                // File.renameTo may fail when the target exists. In that case the old file is
                // deleted and the rename is tried once more, and false comes back if either step
                // fails.
                return temporary.renameTo(mFile) || (mFile.delete() && temporary.renameTo(mFile));
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not write " + mFile, e);
                return false;
            }
        }

        @Override
        public synchronized Set<String> getKeys() {
            // Returns a copy, so callers can iterate over it without the lock while commits change
            // the map.
            return Collections.unmodifiableSet(new LinkedHashSet<>(mValues.keySet()));
        }

        @Override
        public synchronized boolean contains(String key) {
            return mValues.containsKey(key);
        }

        @Override
        public synchronized boolean getBoolean(String key, boolean defValue) {
            final JsonNode node = mValues.get(key);
            // The node type must match: a stored string "true" yields defValue, not true.
            return node != null && node.isBoolean() ? node.booleanValue() : defValue;
        }

        @Override
        public synchronized float getFloat(String key, float defValue) {
            final JsonNode node = mValues.get(key);
            return node != null && node.isNumber() ? node.floatValue() : defValue;
        }

        @Override
        public synchronized int getInt(String key, int defValue) {
            final JsonNode node = mValues.get(key);
            // Any numeric node is accepted and converted, so a stored 2.7 is read back as 2.
            return node != null && node.isNumber() ? node.intValue() : defValue;
        }

        @Override
        public synchronized long getLong(String key, long defValue) {
            final JsonNode node = mValues.get(key);
            return node != null && node.isNumber() ? node.longValue() : defValue;
        }

        @Override
        public synchronized String getString(String key, String defValue) {
            final JsonNode node = mValues.get(key);
            return node != null && node.isTextual() ? node.textValue() : defValue;
        }

        @Override
        public synchronized <T> T getObject(String key, Class<T> type, T defValue) {
            final JsonNode node = mValues.get(key);

            // An explicit JSON null counts as absent.
            if (node == null || node.isNull()) {
                return defValue;
            }
            try {
                // If the tree does not fit the type, Jackson throws a JsonProcessingException,
                // which is an IOException, and defValue comes back.
                return mMapper.treeToValue(node, type);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not read \"" + key + "\" as " + type.getName(), e);
                return defValue;
            }
        }

        @Override
        public Editor edit() {
            // Each call returns a fresh editor, and nothing is visible to readers until its
            // commit.
            return new FileEditor();
        }

        @Override
        public void registerOnSharedPreferenceChangeListener(OnPersistentPropertiesChangeListener listener) {
            // The copy-on-write list lets commit notify listeners outside the lock while others
            // register or unregister.
            mListeners.add(listener);
        }

        @Override
        public void unregisterOnSharedPreferenceChangeListener(OnPersistentPropertiesChangeListener listener) {
            mListeners.remove(listener);
        }

        private final class FileEditor implements Editor {
            /**
             * Staged values; a null value removes its key.
             */
            private final Map<String, JsonNode> mChanges = new LinkedHashMap<>();
            private boolean mClear;

            @Override
            public Editor putBoolean(String key, boolean value) {
                return put(key, value);
            }

            @Override
            public Editor putFloat(String key, float value) {
                return put(key, value);
            }

            @Override
            public Editor putInt(String key, int value) {
                return put(key, value);
            }

            @Override
            public Editor putLong(String key, long value) {
                return put(key, value);
            }

            @Override
            public Editor putString(String key, String value) {
                return put(key, value);
            }

            @Override
            public <T> Editor putObject(String key, T value) {
                return put(key, value);
            }

            private synchronized Editor put(String key, Object value) {
                // The value becomes a tree right away, so changing the object after put does not
                // change what is stored. A null value means the key will be removed.
                mChanges.put(key, value != null ? mMapper.valueToTree(value) : null);
                return this;
            }

            @Override
            public synchronized Editor remove(String key) {
                mChanges.put(key, null);
                return this;
            }

            @Override
            public synchronized Editor clear() {
                // Clearing is applied before the staged changes, whatever the call order.
                // putInt("a", 1).clear() still leaves "a" = 1.
                mClear = true;
                return this;
            }

            @Override
            public boolean commit() {
                final List<String> changedKeys = new ArrayList<>();
                final boolean stored;

                // Locks the properties first, then the editor, so readers never see a half-applied
                // batch.
                synchronized (FileProperties.this) {
                    synchronized (this) {
                        if (mClear) {
                            changedKeys.addAll(mValues.keySet());
                            mValues.clear();
                        }
                        for (Map.Entry<String, JsonNode> change : mChanges.entrySet()) {
                            if (change.getValue() == null) {
                                mValues.remove(change.getKey());
                            } else {
                                mValues.put(change.getKey(), change.getValue());
                            }
                            // Every staged key counts as changed, even a removal of a key that did
                            // not exist.
                            changedKeys.add(change.getKey());
                        }
                        mChanges.clear();
                        mClear = false;
                    }
                    // The file is written while the lock is held, so writes from two commits
                    // cannot mix. The map keeps the new values even when the write fails and false
                    // is returned.
                    stored = store();
                }
                // Duplicate keys are reported once, in first-change order. Listeners run after the
                // lock is released, on the committing thread.
                for (String key : new LinkedHashSet<>(changedKeys)) {
                    for (OnPersistentPropertiesChangeListener listener : mListeners) {
                        listener.onPersistentPropertiesChanged(FileProperties.this, key);
                    }
                }
                return stored;
            }

            @Override
            public void apply() {
                // Unlike an asynchronous apply, this writes the file on the calling thread before
                // it returns.
                commit();
            }
        }
    }
}
