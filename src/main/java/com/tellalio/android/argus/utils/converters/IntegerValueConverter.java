/*
 * Converts loosely typed values and SQLite cursor cells into Integer, and logs and returns null
 * for anything it cannot convert. convert handles in-memory objects, and setIntoContentValues uses
 * it too. The two-argument getFromCursor looks up the column type and passes it to the
 * three-argument form, which does the reading.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.nio.charset.Charset;

/**
 * {@link ValueConverter} class for {@link java.lang.Integer}.
 *
 * @see {@link ValueConverter}.
 */
public class IntegerValueConverter extends ValueConverter<Integer> {
	private static final String TAG = "IntegerValueConverter";

	@Override
	public Class<Integer> type() {
		return Integer.class;
	}

	@Override
	public Integer convert(Object value) {
		Integer ret;
		if (value == null) {
			ret = null;
		} else if (value instanceof Boolean) {
			// true becomes 1 and false becomes 0.
			ret = ((Boolean)value ? 1 : 0);
		} else if (value instanceof Number) {
			// Narrowing follows intValue, so 3.9 becomes 3 and a Long of 4294967301 wraps to 5.
			ret = ((Number)value).intValue();
		} else if (value instanceof CharSequence || value instanceof byte[]) {
			try {
				// Text and UTF-8 bytes must hold a plain decimal int; "12.5" or " 12" throws,
				// falls to the catch below and gives null.
				ret = Integer.valueOf(value instanceof byte[] ? new String((byte[]) value, Charset.forName("UTF-8")) : value.toString());
			} catch (Throwable t) {
				Log.e(TAG, "Cannot parse value to a " + type() + ": " + value);
				ret = null;
			}
		} else {
			Log.e(TAG, "Cannot cast value to a " + type() + ": " + value);
			ret = null;
		}
		return ret;
	}

	@Override
	public void setIntoContentValues(@NonNull ContentValues values, @NonNull String key, Object value) {
		final Integer result = convert(value);
		if (result != null) {
			values.put(key, result);
		} else {
			// A null result, including one from an unparseable string, is written as SQL NULL, so
			// the key is still set.
			values.putNull(key);
		}
	}

	@Override
	public Integer getFromCursor(@NonNull Cursor cursor, int columnIndex) {
		final int columnType = cursor.getType(columnIndex);
		return getFromCursor(cursor, columnIndex, columnType);
	}

	@Override
	public Integer getFromCursor(@NonNull Cursor cursor, int columnIndex, int columnType) {
		Integer ret = null;
		try {
			// The isNull check runs before the switch, so the column type only matters for
			// non-null cells; any exception here, including one from a bad index, ends in the
			// catch with a null result.
			if (!cursor.isNull(columnIndex)) {
				switch (columnType) {
					case Cursor.FIELD_TYPE_NULL:
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						ret = cursor.getInt(columnIndex);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						// Floating values truncate toward zero, so 7.8 reads as 7 and -7.8 as -7.
						ret = (int) cursor.getFloat(columnIndex);
						break;
					case Cursor.FIELD_TYPE_STRING:
						ret = Integer.parseInt(cursor.getString(columnIndex));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						ret = Integer.parseInt(new String(cursor.getBlob(columnIndex), "UTF-8"));
						break;
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + columnType);
		}
		return ret;
	}
}
