/*
 * Fetches the notification tile's call-to-action objects with a GET on a fixed path and turns the
 * JSON reply into a read-only list. The constructors only pick the session. parseResponse reads
 * the whole stream with the shared mapper and lets ensureNotErrorOrThrowException reject an error
 * reply. It then walks the "tile" array and maps each element's own nested "tile" object, skipping
 * elements that lack it, so the list can be shorter than the array.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.DeepLinkTimelineObject;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Retrieves list of timeline objects (DeeplinkTimelineObject 'Call to Action' objects) from the
 * notifications tile.
 */
public class NotificationTimelineObjectsRequest extends AbstractAPIRequest<List<DeepLinkTimelineObject>> {

    public NotificationTimelineObjectsRequest() {
        this(null);
    }

    public NotificationTimelineObjectsRequest(Session session) {
        super("GET", session);
    }

    @Override
    public String getEncodedPath() {
        return "v2/notifications/tile";
    }

    /**
     * The same key names both the top-level array and the object inside each array element.
     */
    private static final String NODE = "tile";

    @Override
    public List<DeepLinkTimelineObject> parseResponse(InputStream stream) throws APIException {
        // Starts as the shared empty list, which is returned unchanged when the array has no
        // elements.
        List<DeepLinkTimelineObject> deepLinkTimeLineObjects = Collections.emptyList();
        try {
            ObjectMapper mapper = getSharedObjectMapper();
            JsonNode node = mapper.readTree(stream);
            ensureNotErrorOrThrowException(node);
            if (!node.has(NODE)) throw new JsonParseException("Could not parse response!", null);
            // The cast requires the "tile" value to be a JSON array; otherwise a
            // ClassCastException escapes, since only IOException is wrapped below.
            ArrayNode arrayNode = (ArrayNode) node.get(NODE);
            int size = arrayNode.size();
            if (size > 0) {
                deepLinkTimeLineObjects = new ArrayList<DeepLinkTimelineObject>(size);
                for (int i = 0; i < size; i++) {
                    // Reuses node for the current element, because the root is no longer needed
                    // past this point.
                    node = arrayNode.get(i);
                    // For example, an array of three elements where only two carry "tile" yields a
                    // two-item list.
                    if (node.has(NODE)) {
                        node = node.get(NODE);
                        DeepLinkTimelineObject timelineObject=mapper.treeToValue(node,
                                DeepLinkTimelineObject.class);
                        deepLinkTimeLineObjects.add(timelineObject);
                    }
                }
                deepLinkTimeLineObjects = Collections.unmodifiableList(deepLinkTimeLineObjects);
            }
        } catch (IOException e) {
            // Unreadable JSON, stream failures, mapping errors and the missing-node
            // JsonParseException all reach the caller as APIException.
            throw new APIException(e);
        }
        return deepLinkTimeLineObjects;
    }

}
