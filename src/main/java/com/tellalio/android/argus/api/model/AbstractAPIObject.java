package com.tellalio.android.argus.api.model;

import android.os.Parcelable;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

/**
 * Gathers convenient JSON-related logic.
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
abstract public class AbstractAPIObject implements APIObject, Serializable, Parcelable {
	private static final String LOG_TAG = "AbstractJSONObject";

	/**
	 * Convenient method to get shared ObjectMapper instance. It's useful to
	 * read configured object mapper's features.
	 */
	protected static final ObjectMapper getSharedObjectMapper() {
		return ObjectMapperProvider.getSharedJsonInstance();
	}

	/**
	 * Default behavior is to log a verbose message.
	 */
	@JsonAnySetter
	protected void handleUnknownJsonKeyValuePair(String knownKey, Object value) {
		final Class<?> clazz = getClass();
		Log.v(LOG_TAG, String.format("Object of class \"%s\" does not handle property for key \"%s\"",
				clazz.getCanonicalName(), knownKey));
	}

	@Override
	public int describeContents() {
		// No file descriptors are written into parcels, so no special content flags apply.
		return 0;
	}

}
