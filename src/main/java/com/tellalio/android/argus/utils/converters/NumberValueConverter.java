/*
 * Converts values to and from Number for ContentValues and SQLite cursors, and logs failures and
 * yields null for them. convert returns a Long, a Byte or null. setIntoContentValues keeps the
 * exact boxed type it receives and routes text through parseString, the same parser the cursor
 * reader uses for string and blob columns. The two-argument getFromCursor looks up the column type
 * and passes it to the three-argument form.
 */
package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.utils.Log;

import java.nio.charset.Charset;
import java.util.Scanner;

/**
 * {@link ValueConverter} class for {@link java.lang.Number}.
 *
 * @see {@link ValueConverter}.
 */
public class NumberValueConverter extends ValueConverter<Number> {
	private static final String TAG = "NumberValueConverter";

	@Override
	public Class<Number> type() {
		return Number.class;
	}

	@Override
	public Number convert(Object value) {
		Number ret;
		if (value == null) {
			ret = null;
		} else if (value instanceof Number) {
			// Every Number is narrowed to a Long here, so a Double of 2.7 comes back as 2.
			ret = ((Number)value).longValue();
		} else if (value instanceof Boolean) {
			// Booleans become a Byte of 1 or 0, matching how parseString and setIntoContentValues
			// encode them.
			ret = ((Boolean)value ? (byte)1 : (byte)0);
		} else if (value instanceof CharSequence || value instanceof byte[]) {
			try {
				// Text is parsed only as a decimal long, so "2.5" throws and gives null, although
				// parseString would accept it.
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

	protected Number parseString(final String value) {
		Number result = null;
		try {
			// Only the first whitespace-delimited token is examined, so "42 apples" yields 42.
			final Scanner scanner = new Scanner(value);
			// Order matters because the narrowest match wins: "true" becomes Byte 1, "7" an
			// Integer, "3000000000" a Long and "2.5" a Float; the double check is reached only
			// when the float check fails.
			if (scanner.hasNextBoolean()) {
				final boolean b = scanner.nextBoolean();
				result = (byte)(b ? 1 : 0);
			} else if (scanner.hasNextInt()) {
                result = scanner.nextInt();
            } else if (scanner.hasNextLong()) {
				result = scanner.nextLong();
			} else if (scanner.hasNextFloat()) {
				result = scanner.nextFloat();
			} else if (scanner.hasNextDouble()) {
				result = scanner.nextDouble();
			} else {
				Log.e(TAG, "Cannot cast value for to a " + type() + ": " + value);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Cannot cast value for to a " + type() + ": " + value);
		}
		return result;
	}

	@Override
	public void setIntoContentValues(@NonNull ContentValues values, @NonNull String key, Object value) {
		// This method does not go through convert, so each boxed numeric type keeps its own
		// ContentValues overload and a Double stays fractional.
		if (value == null) {
			values.putNull(key);
		} else if (value instanceof Boolean) {
			values.put(key, (byte) ((Boolean) value ? 1 : 0));
		} else if (value instanceof Byte) {
			values.put(key, (Byte)value);
		} else if (value instanceof Short) {
			values.put(key, (Short)value);
		} else if (value instanceof Integer) {
            values.put(key, (Integer)value);
        } else if (value instanceof Long) {
            values.put(key, (Long)value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Double) {
			values.put(key, (Double) value);
		} else if (value instanceof CharSequence || value instanceof byte[]) {
			try {
				// Parsed text is fed back through this method; a failed parse returns null, and
				// the recursive call then stores SQL NULL.
				setIntoContentValues(values, key, parseString(value instanceof byte[] ? new String((byte[]) value, Charset.forName("UTF-8")) : value.toString()));
			} catch (Throwable t) {
				Log.e(TAG, "Cannot parse value to a " + type() + ": " + value);
				values.putNull(key);
			}
		} else {
            Log.e(TAG, "Cannot cast value to a " + type() + ": " + value);
			values.putNull(key);
		}
	}

	@Override
	public Number getFromCursor(@NonNull Cursor cursor, int columnIndex) {
		final int columnType = cursor.getType(columnIndex);
		return getFromCursor(cursor, columnIndex, columnType);
	}

	@Override
	public Number getFromCursor(@NonNull Cursor cursor, int columnIndex, int columnType) {
		Number ret = null;
		try {
			if (!cursor.isNull(columnIndex)) {
				// Integer cells are read as long and floating cells as double, the widest types,
				// so no value is narrowed; other column types leave the result null.
				switch (columnType) {
					case Cursor.FIELD_TYPE_INTEGER:
						ret = cursor.getLong(columnIndex);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						ret = cursor.getDouble(columnIndex);
						break;
					case Cursor.FIELD_TYPE_STRING:
						ret = parseString(cursor.getString(columnIndex));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						ret = parseString(new String(cursor.getBlob(columnIndex), "UTF-8"));
						break;
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Cannot cast cursor value to a " + type() + " from SQL type: " + columnType, t);
		}
		return ret;
	}
}
