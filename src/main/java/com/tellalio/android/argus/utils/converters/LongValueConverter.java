/*
 * Converts loosely typed values and SQLite cursor cells into Long, and logs and returns null
 * whenever a value cannot be converted. setIntoContentValues reuses convert. The two-argument
 * getFromCursor looks up the column type before delegating to the three-argument form, which does
 * the reading.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.nio.charset.Charset;

/**
 * {@link ValueConverter} class for {@link java.lang.Long}.
 *
 * @see {@link ValueConverter}.
 */
public class LongValueConverter extends ValueConverter<Long> {
	private static final String TAG = "LongValueConverter";

	@Override
	public Class<Long> type() {
		return Long.class;
	}

	@Override
	public Long convert(Object value) {
		Long ret;
		if (value == null) {
			ret = null;
		} else if (value instanceof Boolean) {
			// true becomes 1 and false becomes 0.
			ret = ((Boolean)value ? 1L : 0L);
		} else if (value instanceof Number) {
			// Any Number goes through longValue, so 9.99 becomes 9.
			ret = ((Number)value).longValue();
		} else if (value instanceof CharSequence || value instanceof byte[]) {
			try {
				// Strings and UTF-8 bytes need a plain decimal long; "1e3" or "7.0" throws, is
				// caught and yields null.
				ret = Long.valueOf(value instanceof byte[] ? new String((byte[]) value, Charset.forName("UTF-8")) : value.toString());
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
		final Long result = convert(value);
		if (result != null) {
			values.put(key, result);
		} else {
			// Null, including a failed parse, is stored as an explicit SQL NULL.
			values.putNull(key);
		}
	}

	@Override
	public Long getFromCursor(@NonNull Cursor cursor, int columnIndex) {
		final int columnType = cursor.getType(columnIndex);
		return getFromCursor(cursor, columnIndex, columnType);
	}

	@Override
	public Long getFromCursor(@NonNull Cursor cursor, int columnIndex, int columnType) {
		Long ret = null;
		try {
			if (!cursor.isNull(columnIndex)) {
				switch (columnType) {
					case Cursor.FIELD_TYPE_NULL:
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						ret = cursor.getLong(columnIndex);

						break;
					case Cursor.FIELD_TYPE_FLOAT:
						// Reading a double before the cast keeps more precision than a float
						// would; 12.9 truncates to 12.
						ret = (long) cursor.getDouble(columnIndex);
						break;
					case Cursor.FIELD_TYPE_STRING:
						ret = Long.parseLong(cursor.getString(columnIndex));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						ret = Long.parseLong(new String(cursor.getBlob(columnIndex), "UTF-8"));
						break;
				}
			}
		} catch (Throwable t) {
			// Every failure, such as non-numeric text in a string column, lands here and leaves
			// the result null.
			Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + columnType, t);
		}
		return ret;
	}
}
