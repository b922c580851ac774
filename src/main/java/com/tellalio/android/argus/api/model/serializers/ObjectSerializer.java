package com.tellalio.android.argus.api.model.serializers;

import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * Serializes an arbitrary object.
 * It is using the {@code com.fasterxml.jackson.databind.ObjectMapper} registered with {@code ObjectMapperProvider} to do it.
 */
public final class ObjectSerializer extends JsonSerializer<Object> {

    /**
     * Constructor!
     */
    public ObjectSerializer() {
        super();
    }

    /**
     * The value is wrapped with its canonical class name, which ObjectDeserializer loads by name.
     * The type must therefore be loadable by that name and mappable by the shared mapper.
     */
    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        if (value != null) {
            //create object node
            ObjectNode objectNode = new ObjectNode(JsonNodeFactory.instance);
            //set class name
            objectNode.put("class", value.getClass().getCanonicalName());
            //put object
            objectNode.set("object", ObjectMapperProvider.getSharedJsonInstance().valueToTree(value));
            //write object node
            jgen.writeTree(objectNode);
        } else {
            // A null value is written as JSON null, which ObjectDeserializer turns back into null.
            jgen.writeNull();
        }
    }
}
