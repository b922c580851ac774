/*
 * Turns a JSON color string into an Android color int. It adds a missing leading "#" and falls
 * back to transparent when Color.parseColor rejects the text.
 */
package com.tellalio.android.argus.api.model.serializers;

import android.graphics.Color;

import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Deserializes a color object from json to android color.
 *
 */
public final class ColorDeserializer extends JsonDeserializer<Integer> {

    /**
     * Log tag
     */
    private static final String LOG_TAG = "ColorDeserializer";

    /**
     * Constructor!
     */
    public ColorDeserializer() {
        super();
    }

    @Override
    public Integer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        //init result
        Integer color = null;

        //get value as string
        String value = jp.getText();
        if (value != null) {
            try {
                // Lets hex without "#" parse: "FF0000" becomes "#FF0000", which parses to opaque
                // red 0xFFFF0000, while "#80FF0000" is left as is.
                if (!value.startsWith("#")) {
                    value = "#" + value;
                }
                //parse value
                int parsedColor = Color.parseColor(value);
                //set result if successfully parsed
                color = parsedColor;
            } catch (Throwable t) {
                //log occurred error
                Log.e(LOG_TAG, "Could not parse color \"" + value + "\"! Only html color format is allowed.", t);
                // Bad input such as "zz" (tried as "#zz") yields transparent 0 instead of failing
                // the whole object.
                color = Color.TRANSPARENT;
            }
        }

        // The result is null only when the parser returned no text.
        return color;
    }
}
