/*
 * Writes an Android color int as an "#AARRGGBB" string that ColorDeserializer can parse back
 * unchanged.
 */
package com.tellalio.android.argus.api.model.serializers;

import android.graphics.Color;

import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Locale;

/**
 * Serializes an android color to json.
 *
 */
public final class ColorSerializer extends JsonSerializer<Integer> {

    @Override
    public void serialize(Integer value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        if (value != null) {
            try {
                // %08X prints the int as unsigned, zero-padded uppercase hex, so opaque red -65536
                // becomes "#FFFF0000" and 0x00FF00 becomes "#0000FF00".
                jgen.writeString(String.format(Locale.US, "#%08X", value));
            } catch (Throwable t) {
                Log.e(getClass().getSimpleName(), "Could not serialize date \"" + value + "\"!", t);
                jgen.writeString(String.format(Locale.US, "#%08X", Color.TRANSPARENT));
            }
        } else {
            // A null value is written as transparent, "#00000000", rather than as a JSON null.
            jgen.writeString(String.format(Locale.US, "#%08X", Color.TRANSPARENT));
        }
    }
}
