/*
 * Converts values to Float for ContentValues writes and Cursor reads. Failures are logged and give
 * null, which setIntoContentValues stores as SQL NULL.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.nio.charset.Charset;

public class FloatValueConverter extends ValueConverter<Float> {

    private static final String TAG = "FloatValueConverter";

    @Override
    public Class<Float> type() {
        return Float.class;
    }

    @Override
    public Float convert(Object value) {
        Float converted = null;
        if (value == null) {
            converted = null;
        } else if (value instanceof Boolean) {
            // true maps to 1f and false to 0f. Boolean is not a Number, so the order of the tests
            // does not change results.
            converted = ((Boolean)value ? 1f : 0f);
        } else if (value instanceof Number) {
            // Narrowing to float keeps about 7 significant digits, so 16777217 becomes 16777216.
            converted = ((Number)value).floatValue();
        } else if (value instanceof CharSequence || value instanceof byte[]) {
            try {
                // Float.valueOf accepts "1e3", "NaN" or padded text; anything else throws, is
                // caught and leaves null.
                converted = Float.valueOf(value instanceof byte[] ?
                        new String((byte[])value, Charset.forName("UTF-8")) : value.toString());
            } catch (Throwable e) {
                Log.e(TAG, "Cannot parse value to a " + type() + ": " + value);
            }
        } else {
            Log.e(TAG, "Cannot cast value to a " + type() + ": " + value);
        }
        return converted;
    }


    @Override
    public void setIntoContentValues(@NonNull ContentValues values, @NonNull String key, Object value) {
        Float converted = convert(value);
        if (converted != null) {
            values.put(key, converted);
        } else {
            values.putNull(key);
        }
    }

    @Override
    public Float getFromCursor(@NonNull Cursor cursor, int id) {
        // Passes the column's storage type to the overload below.
        int columnType = cursor.getType(id);

        return getFromCursor(cursor, id, columnType);
    }

    @Override
    public Float getFromCursor(@NonNull Cursor cursor, int id, int sqlType) {
        Float converted = null;
        try {
            // A NULL cell, or a type outside the four cases, returns null.
            if (!cursor.isNull(id)) {
                switch (sqlType) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        // Integer columns are read through int before becoming a float.
                        converted = (float)cursor.getInt(id);
                    break;

                    case Cursor.FIELD_TYPE_FLOAT:
                        // Float columns are read at float precision, so a stored 0.1 comes back as
                        // the float nearest 0.1.
                        converted = cursor.getFloat(id);
                    break;

                    case Cursor.FIELD_TYPE_STRING:
                        // Text and blobs are parsed as in convert(), and a blob is first decoded
                        // as UTF-8.
                        converted = Float.parseFloat(cursor.getString(id));
                    break;

                    case Cursor.FIELD_TYPE_BLOB:
                        converted = Float.parseFloat(new String(cursor.getBlob(id), "UTF-8"));
                    break;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + sqlType);
        }
        return converted;
    }
}
