package com.tellalio.android.argus.api.model.serializers;

import android.net.Uri;

import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Deserializes a string representation of an uri.
 *
 */
public final class UriDeserializer extends JsonDeserializer<Uri> {

    /**
     * Log tag
     */
    private static final String LOG_TAG = "UriDeserializer";

    /**
     * Constructor!
     */
    public UriDeserializer() {
        super();
    }

    @Override
    public Uri deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        //init result
        Uri uri = null;

        //check current token
        if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
            //get value
            String value = jp.getText();
            //try to parse value as uri
            try {
                //parse uri
                if (value.startsWith("//")) {
                    //if it is a relative path prepend specific scheme
                    uri = Uri.parse("com.tellalio.android.argus:" + value);
                } else if (value.startsWith("/")) {
                    //if it is a relative path prepend specific scheme
                    uri = Uri.parse("com.tellalio.android.argus:/" + value);
                } else {
                    //otherwise parse value as is
                    uri = Uri.parse(value);
                }
            } catch (Throwable t) {
                //log occurred error
                Log.e(LOG_TAG, "Could not deserialize value as uri \"" + value + "\"!", t);
            }

        } else {
            //go to next token
            jp.nextToken();
        }

        // A string that cannot be parsed is logged and gives null instead of failing the document.
        return uri;
    }
}
