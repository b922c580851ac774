/*
 * Converts loosely typed values to Boolean for ContentValues writes and Cursor reads. Anything it
 * cannot convert is logged and becomes null, which setIntoContentValues stores as SQL NULL. The
 * two paths read text differently: convert() accepts the word "true", while the cursor path
 * expects a number.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.nio.charset.Charset;

public class BooleanValueConverter extends ValueConverter<Boolean>{

    private static final String TAG = "BooleanValueConverter";

    @Override
    public Class<Boolean> type() {
        return Boolean.class;
    }

    @Override
    public Boolean convert(Object value) {
        Boolean converted = null;
        if (value == null) {
            converted = null;
        } else if (value instanceof Boolean) {
            converted = (Boolean)value;
        } else if (value instanceof Number) {
            // Only the low byte counts. 1 gives true, while 256 and 0.5 give false because their
            // byteValue is 0, and negative values give false.
            converted = ((Number)value).byteValue() > 0;
        } else if (value instanceof CharSequence || value instanceof byte[]) {
            try {
                // Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" give
                // false rather than null.
                converted = Boolean.valueOf(value instanceof byte[] ?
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
        Boolean converted = convert(value);
        if (converted != null) {
            values.put(key, converted);
        } else {
            values.putNull(key);
        }
    }

    @Override
    public Boolean getFromCursor(@NonNull Cursor cursor, int id) {
        // Reads the column's own storage type and passes it to the three-argument overload.
        int columnType = cursor.getType(id);

        return getFromCursor(cursor, id, columnType);
    }

    @Override
    public Boolean getFromCursor(@NonNull Cursor cursor, int id, int sqlType) {
        Boolean converted = null;
        try {
            // A NULL cell, or a type outside the four cases, leaves the result null.
            if (!cursor.isNull(id)) {
                switch (sqlType) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        converted = cursor.getShort(id) > 0;
                    break;

                    case Cursor.FIELD_TYPE_FLOAT:
                        // A float column counts any positive value, so 0.5 is true here, though
                        // convert(0.5) gives false.
                        converted = cursor.getFloat(id) > 0;
                    break;

                    case Cursor.FIELD_TYPE_STRING:
                        // Text must parse as a byte: "1" gives true, while "true" throws, is
                        // caught and gives null.
                        converted = Byte.parseByte(cursor.getString(id)) > 0;
                    break;

                    case Cursor.FIELD_TYPE_BLOB:
                        converted = Byte.parseByte(new String(cursor.getBlob(id), "UTF-8")) > 0;
                    break;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + sqlType);
        }
        return converted;
    }
}
