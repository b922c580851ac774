/*
 * Jackson serializer that writes an android.net.Uri as one JSON string holding its full text form.
 */
package com.tellalio.android.argus.api.model.serializers;

import android.net.Uri;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a Uri as its string; the pair of UriDeserializer.
 */
public final class UriSerializer extends JsonSerializer<Uri> {

    @Override
    public void serialize(Uri value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // The whole Uri goes out as a single string value, with its scheme, path and query kept in
        // their text form.
        generator.writeString(value.toString());
    }
}
