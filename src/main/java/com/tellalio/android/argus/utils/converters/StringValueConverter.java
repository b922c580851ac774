/*
 * Turns booleans, numbers, text and UTF-8 bytes into String and reads any SQLite column type back
 * as text; other inputs are logged and give null. setIntoContentValues stores whatever convert
 * produces. The two-argument getFromCursor looks up the column type before delegating to the
 * three-argument reader.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.nio.charset.Charset;

/**
 * {@link ValueConverter} class for {@link java.lang.String}.
 *
 * @see {@link ValueConverter}.
 */
public class StringValueConverter extends ValueConverter<String> {
	private static final String TAG = "StringValueConverter";

	@Override
	public Class<String> type() {
		return String.class;
	}
	
	@Override
	public String convert(Object value) {
		String ret;
		if (value == null) {
			ret = null;
		} else if (value instanceof CharSequence) {
			try {
				ret = value.toString();
			} catch (Throwable t) {
				Log.e(TAG, "Cannot parse value to a " + type() + ": " + value);
				ret = null;
			}
		} else if (value instanceof Boolean) {
			// Booleans and numbers use their own toString, so true gives "true" and a Double of 1
			// gives "1.0".
			ret = value.toString();
		} else if (value instanceof Number) {
			ret = value.toString();
		} else if (value instanceof byte[]) {
			try {
				// Bytes are decoded as UTF-8; the Charset form substitutes a replacement character
				// for malformed sequences instead of throwing.
				ret = new String((byte[])value, Charset.forName("UTF-8"));
			} catch (Throwable t) {
				Log.e(TAG, "Cannot parse value to a " + type() + ": " + value);
				ret = null;
			}
		} else {
			// Any other type, such as a Date, is not rendered with toString and becomes null.
			Log.e(TAG, "Cannot cast value to a " + type() + ": " + value);
			ret = null;
		}
		return ret;
	}

	@Override
	public void setIntoContentValues(@NonNull ContentValues values, @NonNull String key, Object value) {
		final String result = convert(value);
		if (result != null) {
			values.put(key, result);
		} else {
			// A null result is stored as SQL NULL, so the key is always present.
			values.putNull(key);
		}
	}

	@Override
	public String getFromCursor(@NonNull Cursor cursor, int columnIndex) {
		final int columnType = cursor.getType(columnIndex);
		return getFromCursor(cursor, columnIndex, columnType);
	}

	@Override
	public String getFromCursor(@NonNull Cursor cursor, int columnIndex, int columnType) {
		String ret = null;
		try {
			if (!cursor.isNull(columnIndex)) {
				switch (columnType) {
					case Cursor.FIELD_TYPE_INTEGER:
						// Integer columns are read as long, so large values keep every digit;
						// floating columns go through double, so 2.5 reads back as "2.5".
						ret = String.valueOf(cursor.getLong(columnIndex));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						ret = String.valueOf(cursor.getDouble(columnIndex));
						break;
					case Cursor.FIELD_TYPE_STRING:
						ret = cursor.getString(columnIndex);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						// The charset-name form of the String constructor declares
						// UnsupportedEncodingException, which the catch below also covers.
						ret = new String(cursor.getBlob(columnIndex), "UTF-8");
						break;
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + columnType, t);
		}
		return ret;
	}
}
