package com.tellalio.android.argus.utils;

import android.content.Context;
import android.view.View;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

/**
 * Provides access to the shared instances of {@link ObjectMapper}.
 */
public class ObjectMapperProvider {

    private static volatile ObjectMapper sJsonInstance;
    private static volatile ObjectMapper sSmileInstance;

    /**
     * Obtains the shared instance of {@link ObjectMapper} that can be used to parse JSON files.
     *
     * @return the shared instance of {@link ObjectMapper}
     */
    public static ObjectMapper getSharedJsonInstance() {
        if (sJsonInstance == null) {
            synchronized (ObjectMapperProvider.class) {
                // Checked again inside the lock so that two threads racing past the first check do
                // not both build a mapper.
                if (sJsonInstance == null) {


                    ObjectMapper objectMapper = new ObjectMapper();

                    objectMapper.configure(
                            DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true
                    );
                    // don't write null map values
                    objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
                    // allow empty beans on serialization
                    objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

                    // The mapper is fully configured before it is assigned, so a thread reading
                    // the volatile field never sees a partly set-up instance.
                    sJsonInstance = objectMapper;

                }
            }
        }

        return sJsonInstance;
    }

    /**
     * Obtains the shared instance of {@link ObjectMapper} that can be used to read and write
     * Smile format files.
     *
     * @return the shared instance of {@link ObjectMapper}
     */
    public static ObjectMapper getSharedSmileInstance() {
        if (sSmileInstance == null) {
            synchronized (ObjectMapperProvider.class) {
                if (sSmileInstance == null) {
                    ObjectMapper objectMapper = new ObjectMapper(new SmileFactory());
                    // don't write null map values
                    objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
                    // allow empty beans on serialization
                    objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
                    sSmileInstance = objectMapper;
                }
            }
        }

        return sSmileInstance;
    }

    public static boolean isWritableByObjectMapper(Object object) {

        // Null is accepted; Context, View and classes declared inside a constructor are rejected.
        return object == null || (!(object instanceof Context) && !(object instanceof View)
                && (object.getClass().getEnclosingConstructor() == null));

    }

    private ObjectMapperProvider() {
    }
}
