/*
 * Fetches social notifications with a GET on a fixed path and maps the reply's "social" array to a
 * read-only list of Notification. A reply without the "social" key is not treated as an error
 * here; the method then returns an empty list.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Notification;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Retrieves the list of social notification objects.
 * 
 */
public class NotificationsRequest extends AbstractAPIRequest<List<Notification>> {

    /**
     * Calls {@link #NotificationsRequest(Session)} with null {@link Session}.
     * 
     */
    public NotificationsRequest() {
        this(null);
    }

    public NotificationsRequest(Session session) {
        super("GET", session);
    }

    @Override
    public String getEncodedPath() {
        return "v2/notifications/social";
    }

    private static final String NODE = "social";

    @Override
    public List<Notification> parseResponse(InputStream stream) throws APIException {
		// Default result, kept when the key is absent, the value maps to null, or the array is
		// empty.
		List<Notification> notifications = Collections.emptyList();
        try {
        	ObjectMapper mapper = getSharedObjectMapper();
			JsonNode node = mapper.readTree(stream);
			// Runs before the key lookup, so an error reply throws instead of being read as an
			// empty result.
			ensureNotErrorOrThrowException(node);			// Check for error explicitly
			if (node.has(NODE)) {
	        	Notification[] allNotifications;
	        	// Arrays.asList wraps the array without copying it, and the unmodifiable view
	        	// stops callers from changing the result.
	        	if ((allNotifications = mapper.treeToValue(node.get(NODE), Notification[].class)) != null && allNotifications.length > 0)
	        		notifications = Collections.unmodifiableList(Arrays.asList(allNotifications));
	        }
		} catch (IOException e) { throw new APIException(e); }
		return notifications;
    }

}
