/*
 * Converts loosely typed values and SQLite cursor cells into Short, and logs and returns null when
 * a value cannot be converted. setIntoContentValues relies on convert. The two-argument
 * getFromCursor fetches the column type and delegates to the three-argument overload.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.nio.charset.Charset;

/**
 * {@link ValueConverter} class for {@link java.lang.Short}.
 *
 * @see {@link ValueConverter}.
 */
public class ShortValueConverter extends ValueConverter<Short> {
	private static final String TAG = "ShortValueConverter";

	@Override
	public Class<Short> type() {
		return Short.class;
	}
	
	@Override
	public Short convert(Object value) {
		Short ret;
		if (value == null) {
			ret = null;
		} else if (value instanceof Boolean) {
			// true maps to 1 and false to 0.
			ret = ((Boolean)value ? (short)1 : (short)0);
		} else if (value instanceof Number) {
			// shortValue wraps out-of-range numbers, so an Integer of 40000 becomes -25536.
			ret = ((Number)value).shortValue();
		} else if (value instanceof CharSequence || value instanceof byte[]) {
			try {
				// Text goes through Short.valueOf, which rejects out-of-range input instead of
				// wrapping: "40000" throws, is caught and yields null.
				ret = Short.valueOf(value instanceof byte[] ? new String((byte[]) value, Charset.forName("UTF-8")) : value.toString());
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
		final Short result = convert(value);
		if (result != null) {
			values.put(key, result);
		} else {
			// Any null from convert is stored as an explicit SQL NULL.
			values.putNull(key);
		}
	}

	@Override
	public Short getFromCursor(@NonNull Cursor cursor, int columnIndex) {
		final int columnType = cursor.getType(columnIndex);
		return getFromCursor(cursor, columnIndex, columnType);
	}

	@Override
	public Short getFromCursor(@NonNull Cursor cursor, int columnIndex, int columnType) {
		Short ret = null;
		try {
			if (!cursor.isNull(columnIndex)) {
				switch (columnType) {
					case Cursor.FIELD_TYPE_NULL:
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						ret = cursor.getShort(columnIndex);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						// The float is narrowed to int and then to short, so 70000.0 becomes 4464
						// and 7.8 becomes 7.
						ret = (short) cursor.getFloat(columnIndex);
						break;
					case Cursor.FIELD_TYPE_STRING:
						ret = Short.parseShort(cursor.getString(columnIndex));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						ret = Short.parseShort(new String(cursor.getBlob(columnIndex), "UTF-8"));
						break;
				}
			}
		} catch (Throwable t) {
			// Any failure, such as text outside the short range, lands here and leaves the result
			// null.
			Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + columnType);
		}
		return ret;
	}
}
