package com.tellalio.android.argus.api.model.serializers;

import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Deserializes an arbitrary object.
 * It is using the {@code com.fasterxml.jackson.databind.ObjectMapper} registered with {@code ObjectMapperProvider} to do it.
 */
public final class ObjectDeserializer extends JsonDeserializer<Object> {

    /**
     * Log tag
     */
    private static final String LOG_TAG = "ObjectDeserializer";

    /**
     * Constructor!
     */
    public ObjectDeserializer() {
        super();
    }

    /**
     * Expects a wrapper of the form {"class": canonical class name, "object": payload}. The
     * payload is read with the shared mapper as that class.
     */
    @Override
    public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        //init result
        Object result = null;

        //check current token
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            //read tree
            JsonNode node = jp.readValueAsTree();
            //get object class
            String canonicalClazz = node.get("class").asText();
            //check if can proceed
            if (canonicalClazz != null) {
                //find object class by canonical name
                try {
                    // The name is canonical, so nested classes need the binary-name lookup rather
                    // than a plain Class.forName.
                    Class clazz = findClass(canonicalClazz);
                    //read object
                    result = ObjectMapperProvider.getSharedJsonInstance().treeToValue(node.get("object"), clazz);
                } catch (Throwable t) {
                    //log occurred error
                    Log.e(LOG_TAG, "Could not deserialize object!", t);
                }
            }
        }

        // Null for a JSON null, and also for any lookup or mapping failure, which is only logged.
        return result;
    }

    /**
     * Finds a class by canonical name, resolving nested classes to their binary names.
     */
    static Class<?> findClass(String name) throws ClassNotFoundException {
        // Tries the name as given, then turns the last remaining dot into '$' after each miss.
        // "p.A.B.C" tries "p.A.B.C", "p.A.B$C", then "p.A$B$C". Once no dot is left, the last
        // ClassNotFoundException is rethrown.
        String candidate = name;
        while (true) {
            try {
                return Class.forName(candidate);
            } catch (ClassNotFoundException e) {
                int dot = candidate.lastIndexOf('.');
                if (dot < 0) {
                    throw e;
                }
                candidate = candidate.substring(0, dot) + '$' + candidate.substring(dot + 1);
            }
        }
    }
}
