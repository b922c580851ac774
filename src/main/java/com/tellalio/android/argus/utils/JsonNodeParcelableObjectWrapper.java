/*
 * Lets a Jackson JsonNode travel inside a Parcel by encoding it to bytes with the shared Smile
 * ObjectMapper on write and parsing those bytes back on read. writeToParcel and the Parcel
 * constructor form a pair through ParcelHelper's nullable byte array. Encoding and decoding
 * failures are logged, not thrown.
 */
package com.tellalio.android.argus.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A small wrapper around {@link com.fasterxml.jackson.databind.JsonNode} that implements {@link Parcelable}
 */
public class JsonNodeParcelableObjectWrapper implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] bytes = null;

        if (mWrappedNode != null) {
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedSmileInstance();

            try {
                // Catching Throwable means any encoding failure leaves bytes null, and that null
                // is what gets written.
                bytes = objectMapper.writeValueAsBytes(mWrappedNode);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not serialize json node!", t);
            }
        }

        // Must mirror readNullableByteArray in the constructor so the reader consumes the same
        // entry.
        ParcelHelper.writeNullable(dest, bytes);
    }

    protected JsonNodeParcelableObjectWrapper(Parcel in) {
        byte[] bytes = ParcelHelper.readNullableByteArray(in);

        if (bytes != null) {
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedSmileInstance();
            try {
                // If parsing fails, mWrappedNode stays null, so getWrappedNode returns null.
                mWrappedNode = objectMapper.readTree(bytes);
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not deserialize json node!", t);
            }
        }
    }

    public JsonNodeParcelableObjectWrapper(JsonNode wrappedNode) {
        mWrappedNode = wrappedNode;
    }

    /**
     * Exposes the deserialized json node
     *
     * @return the wrapped node
     */
    public JsonNode getWrappedNode() {
        return mWrappedNode;
    }

    private JsonNode mWrappedNode;

    /**
     * Parcelable requires this CREATOR; it routes to the protected Parcel constructor.
     */
    public static final Creator<JsonNodeParcelableObjectWrapper> CREATOR = new Creator<JsonNodeParcelableObjectWrapper>() {
        @Override
        public JsonNodeParcelableObjectWrapper createFromParcel(Parcel in) {
            return new JsonNodeParcelableObjectWrapper(in);
        }

        @Override
        public JsonNodeParcelableObjectWrapper[] newArray(int size) {
            return new JsonNodeParcelableObjectWrapper[size];
        }
    };

    private final static String LOG_TAG = "JsonNodeObjectWrapper";
}
