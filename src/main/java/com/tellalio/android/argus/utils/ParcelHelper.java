/*
 * Writes values into an Android Parcel and reads them back. Each write method has a read
 * counterpart, and the reads must happen in the same order as the writes. Boxed numbers, strings,
 * booleans, byte arrays, dates and serializables go through writeValue/readValue. Parcelables,
 * lists and maps add their own prefix first: a 1/0 presence flag, or a size where -1 means null.
 * The list and map methods reuse the single-parcelable pair for each item, so null items keep
 * their place. String sets travel as string lists and come back as a HashSet.
 */
package com.tellalio.android.argus.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes nullable values, lists and maps to parcels. Every nullable value goes through
 * Parcel.writeValue/readValue, which records the value's kind (and null), so the matching
 * readNullable* call gets it back.
 */
public final class ParcelHelper {

    private ParcelHelper() {
    }

    public static void write(Parcel dest, boolean value) {
        // Stored as an int; readBoolean treats any nonzero value as true, so 1 and 0 round-trip
        // exactly.
        dest.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel source) {
        return source.readInt() != 0;
    }

    public static void writeNullable(Parcel dest, String value) {
        dest.writeValue(value);
    }

    public static void writeNullable(Parcel dest, Integer value) {
        dest.writeValue(value);
    }

    public static void writeNullable(Parcel dest, Long value) {
        dest.writeValue(value);
    }

    public static void writeNullable(Parcel dest, Float value) {
        dest.writeValue(value);
    }

    public static void writeNullable(Parcel dest, Double value) {
        dest.writeValue(value);
    }

    public static void writeNullable(Parcel dest, Boolean value) {
        dest.writeValue(value);
    }

    public static void writeNullable(Parcel dest, byte[] value) {
        dest.writeValue(value);
    }

    public static void writeNullable(Parcel dest, Date value) {
        dest.writeValue(value);
    }

    public static void writeNullable(Parcel dest, Serializable value) {
        dest.writeValue(value);
    }

    public static void writeNullable(Parcel dest, Parcelable value, int flags) {
        // The flag comes first so readNullableParcelable can return null without reading further;
        // for null only the 0 is written.
        dest.writeInt(value != null ? 1 : 0);
        if (value != null) {
            dest.writeParcelable(value, flags);
        }
    }

    public static String readNullableString(Parcel source) {
        // Reads with this class's loader; if the value at the current position is of another kind,
        // the cast throws ClassCastException.
        return (String) source.readValue(ParcelHelper.class.getClassLoader());
    }

    public static Integer readNullableInteger(Parcel source) {
        return (Integer) source.readValue(ParcelHelper.class.getClassLoader());
    }

    public static Long readNullableLong(Parcel source) {
        return (Long) source.readValue(ParcelHelper.class.getClassLoader());
    }

    public static Float readNullableFloat(Parcel source) {
        return (Float) source.readValue(ParcelHelper.class.getClassLoader());
    }

    public static Double readNullableDouble(Parcel source) {
        return (Double) source.readValue(ParcelHelper.class.getClassLoader());
    }

    public static Boolean readNullableBoolean(Parcel source) {
        return (Boolean) source.readValue(ParcelHelper.class.getClassLoader());
    }

    public static byte[] readNullableByteArray(Parcel source) {
        return (byte[]) source.readValue(ParcelHelper.class.getClassLoader());
    }

    public static Date readNullableDate(Parcel source) {
        return (Date) source.readValue(ParcelHelper.class.getClassLoader());
    }

    public static Serializable readNullableSerializable(Parcel source) {
        return (Serializable) source.readValue(ParcelHelper.class.getClassLoader());
    }

    @SuppressWarnings("unchecked")
    public static <T> T readNullableParcelable(Parcel source, ClassLoader classLoader) {
        // The caller's loader must be able to find the concrete class. The cast to T is unchecked,
        // so a type mismatch only surfaces where the caller uses the result.
        return source.readInt() != 0 ? (T) source.readParcelable(classLoader) : null;
    }

    public static void writeParcelableList(Parcel dest, List<? extends Parcelable> list, int flags) {
        // -1 tells a null list apart from an empty one (0). For example, [a, null] writes 2, then
        // 1 and a, then 0.
        dest.writeInt(list != null ? list.size() : -1);
        if (list != null) {
            for (Parcelable item : list) {
                writeNullable(dest, item, flags);
            }
        }
    }

    /**
     * @return an ArrayList of the items (raw, so callers may take it as a list of any item type).
     */
    @SuppressWarnings("rawtypes")
    public static ArrayList readParcelableList(Parcel source, ClassLoader classLoader) {
        final int size = source.readInt();
        // Any negative size, including the -1 written for null, reads back as null.
        if (size < 0) {
            return null;
        }
        final ArrayList<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            list.add(readNullableParcelable(source, classLoader));
        }
        return list;
    }

    public static <K> void writeParcelableMap(Parcel dest, Map<K, ? extends Parcelable> map, int flags) {
        dest.writeInt(map != null ? map.size() : -1);
        if (map != null) {
            for (Map.Entry<K, ? extends Parcelable> entry : map.entrySet()) {
                // Keys go through writeValue, so they may be any kind it supports; entries follow
                // the map's iteration order.
                dest.writeValue(entry.getKey());
                writeNullable(dest, entry.getValue(), flags);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <K, V> HashMap<K, V> readParcelableMap(Parcel source, ClassLoader classLoader) {
        final int size = source.readInt();
        if (size < 0) {
            return null;
        }
        // Always rebuilt as a HashMap, so any ordering of the written map is lost.
        final HashMap<K, V> map = new HashMap<>(size);
        for (int i = 0; i < size; ++i) {
            // Keys are read with this class's loader, while values use the caller's loader.
            final K key = (K) source.readValue(ParcelHelper.class.getClassLoader());
            map.put(key, ParcelHelper.<V>readNullableParcelable(source, classLoader));
        }
        return map;
    }

    public static void writeStringList(Parcel dest, List<String> list) {
        // Unlike the maps, this uses a 1/0 presence flag, because writeStringList writes its own
        // count.
        dest.writeInt(list != null ? 1 : 0);
        if (list != null) {
            dest.writeStringList(list);
        }
    }

    public static List<String> readStringList(Parcel source) {
        if (source.readInt() == 0) {
            return null;
        }
        // readStringList fills this fresh list with the parcel's own element count.
        final List<String> list = new ArrayList<>();
        source.readStringList(list);
        return list;
    }

    public static void writeStringMap(Parcel dest, Map<String, String> map) {
        dest.writeInt(map != null ? map.size() : -1);
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }

    public static HashMap<String, String> readStringMap(Parcel source) {
        final int size = source.readInt();
        if (size < 0) {
            return null;
        }
        final HashMap<String, String> map = new HashMap<>(size);
        for (int i = 0; i < size; ++i) {
            final String key = source.readString();
            map.put(key, source.readString());
        }
        return map;
    }

    public static void writeStringSet(Parcel dest, Set<String> set) {
        // The set is copied into a list in its iteration order; a null set is written as absent.
        writeStringList(dest, set != null ? new ArrayList<>(set) : null);
    }

    public static HashSet<String> readStringSet(Parcel source) {
        final List<String> list = readStringList(source);
        // A null list stays null; otherwise it is turned back into a HashSet.
        return list != null ? new HashSet<>(list) : null;
    }
}
