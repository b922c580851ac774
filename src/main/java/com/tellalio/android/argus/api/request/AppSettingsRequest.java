/*
 * A GET for application settings that returns the raw JSON tree after the server-error check,
 * leaving callers to read the fields themselves. The two public constants name a preferences store
 * and key, and this class does not use them.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>AppSettingsRequest</code> class represents an HTTP request used to fetch application configuration from the backend.
 */
public class AppSettingsRequest extends AbstractAPIRequest<JsonNode> {

    public static final String SHARED_PREFERENCES_APP_SETTINGS = "app_settings";
    public static final String KEY_APP_SETTINGS_JSON = "app_settings_json";

    /**
     * The default constructor for <code>AppSettingsRequest</code> class.
     */
    public AppSettingsRequest() {
        super(HTTP_METHOD_GET);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEncodedPath() {
        // The package name and version are fixed literals inserted with String.format. The
        // formatURLEncoded call below gets no format arguments, so it returns this path unchanged.
        String urlEncodedPath = String.format("/appsupport/%s/%s/settings", "com.tellalio.android.argus",
                        "5.36.3782");
        return formatURLEncoded(urlEncodedPath);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JsonNode parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode jsonNode = objectMapper.readTree(responseStream);
            ensureNotErrorOrThrowException(jsonNode);
            return jsonNode;
        } catch (IOException ioe) {
            throw new APIException(ioe);
        }
    }
}
