package com.tellalio.android.argus.api.model.serializers;

import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;

/**
 * Serializes a list of arbitrary objects.
 * It is using the {@code com.fasterxml.jackson.databind.ObjectMapper} registered with {@code ObjectMapperProvider} to do it.
 */
public final class ObjectListSerializer extends JsonSerializer<List> {

    /**
     * Constructor!
     */
    public ObjectListSerializer() {
        super();
    }

    /**
     * Each element is written as {"class": canonical name, "object": tree}, so element types may
     * be mixed and each is rebuilt as its own class.
     */
    @Override
    public void serialize(List value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        // A null list is written as JSON null and an empty list as [], which
        // ObjectListDeserializer turns back into null and an empty list.
        if (value != null) {
            //open array
            jgen.writeStartArray(value.size());
            //write each value
            for (Object obj : value) {
                //create object node
                ObjectNode objectNode = new ObjectNode(JsonNodeFactory.instance);
                //put class name parameter
                objectNode.put("class", obj.getClass().getCanonicalName());
                //put object parameter as a tree
                objectNode.set("object", ObjectMapperProvider.getSharedJsonInstance().valueToTree(obj));
                //write object
                jgen.writeTree(objectNode);
            }
            //close array
            jgen.writeEndArray();
        } else {
            jgen.writeNull();
        }
    }
}
