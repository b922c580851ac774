package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.DeviceRemoteServiceDefinition;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Request for checking the synchronization with a Remote devices' service.
 * If it returns {@code true} then the device is synchronized. Otherwise
 * it throws an {@link APIException}.
 *
 * To get all the available services, use {@link DevicesRemoteServicesDefinitionsRequest}.
 *
 * @see com.tellalio.android.argus.api.model.User
 * @see com.tellalio.android.argus.api.model.DeviceRemoteServiceDefinition
 * @see DevicesRemoteServicesDefinitionsRequest
 */
public class DeviceRemoteServiceSyncRequest extends AbstractAPIRequest<Boolean> {

    private final DeviceRemoteServiceDefinition mDeviceRemoteServiceDefinition;

    public DeviceRemoteServiceSyncRequest(@NonNull final DeviceRemoteServiceDefinition definition) {
        this(null, definition);
    }

    public DeviceRemoteServiceSyncRequest(final Session session,
                                          @NonNull final DeviceRemoteServiceDefinition definition) {
        super("GET", session);
        // Checked after the base constructor runs, so an object is started before the rejection.
        if (definition == null) {
            throw new NullPointerException("DeviceRemoteServiceDefinition cannot be null!");
        }
        mDeviceRemoteServiceDefinition = definition;
    }

    @Override
    public String getEncodedPath() {
        return formatURLEncoded("v2/connect/%s", mDeviceRemoteServiceDefinition.getService());
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // Null means no query parameters are sent.
        return null;
    }

    /**
     * Transform the {@link InputStream} response into the requested type from the current class.
     *
     * @param response the {@link InputStream} containing the server's JsonResponse.
     * @return an {@link Boolean} instance of the parsed {@code InputStream}.
     * @throws APIException can be thrown if the {@link InputStream} contains an error from the server
     * or parsing the response fails.
     * @see #ensureNotErrorOrThrowException(JsonNode)
     */
    @Override
    public Boolean parseResponse(final InputStream response) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            // Only the absence of an error is checked; the body content is not read.
            ensureNotErrorOrThrowException(node);

            // True is the only value returned; a failed sync throws instead.
            return true;
        } catch (IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
