package com.tellalio.android.argus.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * An implementation of lazy loaded pattern. It is basically useful for generic class which need to be deserialized
 * later and just save it in a json node as a json tree.
 *
 * It is recommended to rather use this implementation to avoid time wasted on parsing unused input
 *
 */
public class LazyJsonBasedObject<T> implements Lazy<T> {

    /**
     * @param objectMapper Object mapper to be used in the deserialization process
     * @param deserializationClass class type of object that will be deserialized later
     * @param jsonNode json tree that will be deserialized later into a Java object
     */
    public LazyJsonBasedObject(ObjectMapper objectMapper, Class<T> deserializationClass, JsonNode jsonNode) {

        // Nulls are rejected up front, so get() never fails on missing configuration.
        if (objectMapper == null) {
            throw new NullPointerException("Object mapper cannot be null!");
        }

        if (deserializationClass == null) {
            throw new NullPointerException("Deserialization class cannot be null!");
        }

        if (jsonNode == null) {
            throw new NullPointerException("Json node cannot be null!");
        }

        mObjectMapper = objectMapper;
        mJsonNode = jsonNode;
        mDeserializationClass = deserializationClass;
    }

    /**
     * Returns the deserialized source object
     *
     * @return de-serialized object that has be created from source json tree
     */
    @Override
    public T get() {
        // Parsing happens at most once; a failed parse is not retried and get() then keeps
        // returning null.
        if (mJsonNode != null) {
            try {
                mDeserializedObject = mObjectMapper.treeToValue(mJsonNode, mDeserializationClass);
            } catch (JsonProcessingException jpe) {
                Log.e(LOG_TAG, "Could not parse json tree!", jpe);
            } finally {
                // Dropping the tree after the first attempt frees it and marks the object as
                // loaded.
                mJsonNode = null;
            }
        }


        return mDeserializedObject;
    }

    /**
     * Not synchronized, so concurrent first calls may parse twice.
     */
    private ObjectMapper mObjectMapper;
    private JsonNode mJsonNode;

    // Generic type information is lost at runtime,
    // so we have to deliver it ourselves
    private Class<T> mDeserializationClass;
    private T mDeserializedObject;

    private static final String LOG_TAG = "LazyJacksonObject";
}
