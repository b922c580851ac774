/*
 * Converts values to byte arrays for ContentValues writes and Cursor reads, encoding text as
 * UTF-8. Unsupported values are logged and become null, which is stored as SQL NULL.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

public class ByteArrayValueConverter extends ValueConverter<byte[]> {

    private static final String TAG = "ByteArrayValueConverter";

    @Override
    public Class<byte[]> type() {
        return byte[].class;
    }

    @Override
    public byte[] convert(Object value) {
        byte[] converted = null;
        if (value == null) {
            converted = null;
        } else if (value instanceof byte[]) {
            // The same array is returned, not copied, so later changes to it show up in the
            // result.
            converted = (byte[])value;
        } else if (value instanceof CharSequence) {
            try {
                converted = value.toString().getBytes("UTF-8");
            } catch (Throwable e) {
                Log.e(TAG, "Cannot parse value to a " + type() + ": " + value);
            }
        } else {
            // Numbers and Booleans are not converted here; they are logged and give null.
            Log.e(TAG, "Cannot cast value to a " + type() + ": " + value);
        }
        return converted;
    }


    @Override
    public void setIntoContentValues(@NonNull ContentValues values, @NonNull String key, Object value) {
        byte[] converted = convert(value);
        if (converted != null) {
            values.put(key, converted);
        } else {
            values.putNull(key);
        }
    }

    @Override
    public byte[] getFromCursor(@NonNull Cursor cursor, int id) {
        // Looks up the column's storage type so the matching read below is used.
        int columnType = cursor.getType(id);

        return getFromCursor(cursor, id, columnType);
    }

    @Override
    public byte[] getFromCursor(@NonNull Cursor cursor, int id, int sqlType) {
        byte[] converted = null;
        try {
            // A NULL cell, or a type outside the four cases, leaves the result null.
            if (!cursor.isNull(id)) {
                switch (sqlType) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        // Numbers become their decimal text in UTF-8, so 42 gives the two bytes of
                        // "42", and 1.5 below gives "1.5".
                        converted = String.valueOf(cursor.getLong(id)).getBytes("UTF-8");
                    break;

                    case Cursor.FIELD_TYPE_FLOAT:
                        converted = String.valueOf(cursor.getDouble(id)).getBytes("UTF-8");
                    break;

                    case Cursor.FIELD_TYPE_STRING:
                        // Text is re-encoded as UTF-8, and blobs below are returned as stored.
                        converted = cursor.getString(id).getBytes("UTF-8");
                    break;

                    case Cursor.FIELD_TYPE_BLOB:
                        converted = cursor.getBlob(id);
                    break;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + sqlType);
        }
        return converted;
    }
}
