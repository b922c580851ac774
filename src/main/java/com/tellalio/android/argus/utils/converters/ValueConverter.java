package com.tellalio.android.argus.utils.converters;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.HashMap;

/**
 * Value converter base class.
 */
public abstract class ValueConverter<T> {
	/**
	 * Shared by all converters and keyed by the class returned from type(); registering a second
	 * converter for the same class replaces the first. The map is not synchronized.
	 */
	private static final HashMap<Class<?>, ValueConverter<?> > VALUE_CONVERTERS = new HashMap<>();

	static  {
		registerValueConverter(new BooleanValueConverter());
		registerValueConverter(new ByteValueConverter());
		registerValueConverter(new ShortValueConverter());
		registerValueConverter(new IntegerValueConverter());
		registerValueConverter(new LongValueConverter());
		registerValueConverter(new FloatValueConverter());
		registerValueConverter(new DoubleValueConverter());
		registerValueConverter(new NumberValueConverter());
		registerValueConverter(new StringValueConverter());
		registerValueConverter(new ByteArrayValueConverter());
	}

    protected static final void registerValueConverter(@NonNull final ValueConverter< ?> conv) {
        // A converter is found only by its exact class; a subclass of a registered type finds
        // nothing.
        ValueConverter.VALUE_CONVERTERS.put(conv.type(), conv);
    }

	/**
	 * Returns the {@link ValueConverter}, or null, for specific value type.
	 * @param type for conversion.
	 * @return the converter. It may be null.
	 */
	@SuppressWarnings("unchecked")
	public static final  <T> ValueConverter<T> valueConverterForType(final Class<T> type) {
		// Lookup is by exact class: Integer.class and int.class are separate keys, and an
		// unregistered type returns null.
		return (ValueConverter<T>) VALUE_CONVERTERS.get(type);
	}

	/**
	 * Unregisters the {@link ValueConverter} for specific value type.
	 * @param type to unregister.
	 */
	protected static final void unregisterValueConverter(final Class<?> type) {
		// Afterwards valueConverterForType returns null for this type until it is registered
		// again.
		VALUE_CONVERTERS.remove(type);
	}

	/**
	 * The value type for which this converter is for.
	 * @return the type.
	 */
	public abstract Class<T> type();

	/**
	 * Converts the {@link Object} value to the specific value type.
	 * @param value the value to be converted.
	 * @return the value of the specified type {@link T}.
	 */
	public abstract T convert(Object value);

	/**
	 * Sets the {@link Object} value into the {@link ContentValues}
	 * for the specific key (column) and value of type {@link T}.
	 * @param values configured with the converted value.
	 * @param key associated with the {@link ContentValues}
	 * @param value to be set into the values.
	 */
	public abstract void setIntoContentValues(@NonNull ContentValues values, String key, Object value);

	/**
	 * Gets the value of type {@link T} from the {@link Cursor}.
	 * @param cursor with the value.
	 * @param columnIndex of the value to be gotten.
	 * @return the value read.
	 */
	public abstract T getFromCursor(@NonNull Cursor cursor, int columnIndex);
	/**
	 * Gets the value of type {@link T} from the {@link Cursor}.
	 *
	 * This method may be more efficient than {@link #getFromCursor(Cursor, int)}, since
	 * the cursor won't have to calculate the column's type.
	 *
	 * @param cursor with the value.
	 * @param columnIndex of the value to be gotten.
	 * @param columnType SQL data type of the column {@link Cursor#getType(int)}
	 * @return the value read.
	 */
	public abstract T getFromCursor(@NonNull Cursor cursor, int columnIndex, int columnType);
}
