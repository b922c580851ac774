/*
 * Converts values to Byte for ContentValues writes and Cursor reads. Failures are logged and give
 * null, which setIntoContentValues stores as SQL NULL.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.nio.charset.Charset;

public class ByteValueConverter extends ValueConverter<Byte> {

    private static final String TAG = "ByteValueConverter";

    @Override
    public Class<Byte> type() {
        return Byte.class;
    }

    @Override
    public Byte convert(Object value) {
        Byte converted = null;
        if (value == null) {
            converted = null;
        } else if (value instanceof Number) {
            // Narrowing keeps only the low 8 bits, so 300 gives 44, -129 gives 127, and 3.9 gives
            // 3.
            converted = ((Number)value).byteValue();
        } else if (value instanceof Boolean) {
            // true maps to 1 and false to 0.
            converted = (byte)((Boolean)value ? 1 : 0);
        } else if (value instanceof CharSequence || value instanceof byte[]) {
            try {
                // Text must be a decimal in -128..127. "127" parses, while "128" or "1.5" throw
                // NumberFormatException, which is caught, so the result stays null.
                converted = Byte.valueOf(value instanceof byte[] ?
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
        Byte converted = convert(value);
        if (converted != null) {
            values.put(key, converted);
        } else {
            values.putNull(key);
        }
    }

    @Override
    public Byte getFromCursor(@NonNull Cursor cursor, int id) {
        // Passes the column's storage type to the overload below.
        int columnType = cursor.getType(id);

        return getFromCursor(cursor, id, columnType);
    }

    @Override
    public Byte getFromCursor(@NonNull Cursor cursor, int id, int sqlType) {
        Byte converted = null;
        try {
            if (!cursor.isNull(id)) {
                switch (sqlType) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        // Read as short and then cast, so a stored 300 becomes 44.
                        converted = (byte)cursor.getShort(id);
                    break;

                    case Cursor.FIELD_TYPE_FLOAT:
                        // A float goes through int to byte, so 3.9 becomes 3 and 300.5 becomes 44.
                        converted = (byte)cursor.getFloat(id);
                    break;

                    case Cursor.FIELD_TYPE_STRING:
                        // Text and blobs must hold a decimal in -128..127; otherwise the caught
                        // parse error leaves null.
                        converted = Byte.parseByte(cursor.getString(id));
                    break;

                    case Cursor.FIELD_TYPE_BLOB:
                        converted = Byte.parseByte(new String(cursor.getBlob(id), "UTF-8"));
                    break;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + sqlType);
        }
        return converted;
    }
}
