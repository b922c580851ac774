package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.DeviceRemoteServiceDefinition;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Request for retrieving all the available device service definitions.
 *
 * @see com.tellalio.android.argus.api.model.User
 * @see com.tellalio.android.argus.api.model.DeviceRemoteServiceDefinition
 */
public class DevicesRemoteServicesDefinitionsRequest
        extends AbstractAPIRequest<List<DeviceRemoteServiceDefinition>> {

    public DevicesRemoteServicesDefinitionsRequest() {
        this(null);
    }

    public DevicesRemoteServicesDefinitionsRequest(final Session session) {
        super("GET", session);
    }

    @Override
    public String getEncodedPath() {
        return "v2/connect";
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // No query parameters for this request.
        return null;
    }

    /**
     * Transform the {@link InputStream} response into the requested type from the current class.
     *
     * @param response the {@link InputStream} containing the server's JsonResponse.
     * @return an {@link List} of {@link DeviceRemoteServiceDefinition}'s from the parsed {@code InputStream}.
     * @throws APIException can be thrown if the {@link InputStream} contains an error from the server
     * or parsing the response fails.
     * @see #ensureNotErrorOrThrowException(JsonNode)
     */
    @Override
    public List<DeviceRemoteServiceDefinition> parseResponse(final InputStream response)
            throws APIException {
        // Stays null when the response has no "services" array, so callers must handle null as
        // well as a list.
        List<DeviceRemoteServiceDefinition> result = null;
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);

            // The root node is replaced by its "services" child; the root is no longer needed
            // after the error check.
            node = node.get("services");
            if (node != null && node.isArray()) {
                DeviceRemoteServiceDefinition[] devices =
                        objectMapper.treeToValue(node, DeviceRemoteServiceDefinition[].class);
                // The list wraps the array with a fixed size and cannot be added to or removed
                // from.
                result = Arrays.asList(devices);
            }
        } catch (IOException ioException) {
            // JSON read or mapping failures reach callers as APIException.
            throw new APIException(ioException);
        }
        return result;
    }
}
