/*
 * Converts values to Double for ContentValues writes and Cursor reads. Failures are logged and
 * give null, which setIntoContentValues stores as SQL NULL.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.nio.charset.Charset;

public class DoubleValueConverter extends ValueConverter<Double> {

    private static final String TAG = "DoubleValueConverter";

    @Override
    public Class<Double> type() {
        return Double.class;
    }

    @Override
    public Double convert(Object value) {
        Double converted = null;
        if (value == null) {
            converted = null;
        } else if (value instanceof Number) {
            // Any Number widens through doubleValue, and longs above 2^53 can lose their lowest
            // digits.
            converted = ((Number)value).doubleValue();
        } else if (value instanceof Boolean) {
            // true maps to 1.0 and false to 0.0.
            converted = (double)((Boolean)value ? 1 : 0);
        } else if (value instanceof CharSequence || value instanceof byte[]) {
            try {
                // Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity" and
                // ignores surrounding whitespace. Other text throws, is caught and leaves null.
                converted = Double.valueOf(value instanceof byte[] ?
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
        Double converted = convert(value);
        if (converted != null) {
            values.put(key, converted);
        } else {
            values.putNull(key);
        }
    }

    @Override
    public Double getFromCursor(@NonNull Cursor cursor, int id) {
        // Passes the column's storage type to the overload below.
        int columnType = cursor.getType(id);

        return getFromCursor(cursor, id, columnType);
    }

    @Override
    public Double getFromCursor(@NonNull Cursor cursor, int id, int sqlType) {
        Double converted = null;
        try {
            // A NULL cell, or a type outside the four cases, returns null.
            if (!cursor.isNull(id)) {
                switch (sqlType) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        // Integers are read as long and widened, so values beyond 2^53 may round;
                        // for example, 9007199254740993 becomes 9007199254740992.
                        converted = (double)cursor.getLong(id);
                    break;

                    case Cursor.FIELD_TYPE_FLOAT:
                        converted = cursor.getDouble(id);
                    break;

                    case Cursor.FIELD_TYPE_STRING:
                        // Text and blob contents are parsed by the same rules as convert(), and a
                        // blob is first decoded as UTF-8.
                        converted = Double.parseDouble(cursor.getString(id));
                    break;

                    case Cursor.FIELD_TYPE_BLOB:
                        converted = Double.parseDouble(new String(cursor.getBlob(id), "UTF-8"));
                    break;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + sqlType);
        }
        return converted;
    }
}
