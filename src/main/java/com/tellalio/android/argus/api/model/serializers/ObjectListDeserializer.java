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
import java.util.ArrayList;
import java.util.List;

/**
 * Deserializes a list of arbitrary objects.
 * It is using the {@code com.fasterxml.jackson.databind.ObjectMapper} registered with {@code ObjectMapperProvider} to do it.
 */
public final class ObjectListDeserializer extends JsonDeserializer<List> {

    /**
     * Log tag
     */
    private static final String LOG_TAG = "ObjectArrayDeserializer";

    /**
     * Constructor!
     */
    public ObjectListDeserializer() {
        super();
    }

    /**
     * Each element uses the same {"class", "object"} wrapper that ObjectDeserializer reads.
     */
    @Override
    public List deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        //init result
        List result = null;

        //check current token
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            // Anything other than null or an array fails here instead of returning null.
            if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                throw new IOException("Unexpected token!");
            }
            //go to the next token, which should be the start of the object
            jp.nextToken();
            //init result
            result = new ArrayList();
            //parse array
            while (true) {
                //get token
                JsonToken token = jp.getCurrentToken();
                //if we reached the end of the array leave
                if (token == JsonToken.END_ARRAY || token == null) {
                    // A null token means the input ended before END_ARRAY. Stopping here keeps the
                    // loop from running forever.
                    break;
                }
                //read tree
                JsonNode node = jp.readValueAsTree();
                //get object class
                String canonicalClazz = node.get("class").asText();
                if (canonicalClazz != null) {
                    //find object class by canonical name
                    try {
                        // Elements that fail are logged and skipped, so the list can be shorter
                        // than the JSON array.
                        Class clazz = ObjectDeserializer.findClass(canonicalClazz);
                        //read object
                        Object object = ObjectMapperProvider.getSharedJsonInstance().treeToValue(node.get("object"), clazz);

                        //add object to the list
                        ((List) result).add(object);
                    } catch (Throwable t) {
                        //log occurred error
                        Log.e(LOG_TAG, "Could not deserialize object!", t);
                    }
                }
                //go to the next token
                jp.nextToken();
            }
        }

        // Null only for a JSON null. "[]" gives an empty list.
        return result;
    }
}
