/*
 * Lists pending incoming and outgoing friend requests with a GET to v2/friendrequests, mapping the
 * data array of the reply into FriendRequestResponse objects.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FriendRequestResponse;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Gets all pending incoming or outgoing friend requests
 */
public class FriendRequestGet extends AbstractAPIRequest<List<FriendRequestResponse>> {

	public FriendRequestGet() {
		super("GET");
	}

	@Override
	public String getEncodedPath() {
		return "v2/friendrequests";
	}

	@Override
	public List<FriendRequestResponse> parseResponse(InputStream response) throws APIException {
		// Starts as the empty list, so a null or empty data array yields an empty result instead
		// of null.
		List<FriendRequestResponse> result = Collections.emptyList();
		try {
			ObjectMapper objectMapper = getSharedObjectMapper();
			JsonNode node = objectMapper.readTree(response);
			ensureNotErrorOrThrowException(node);

			if (node.has("data")) {
				FriendRequestResponse[] responses = objectMapper.treeToValue(node.get("data"), FriendRequestResponse[].class);
				if (responses != null && responses.length > 0) {
					// Wrapped unmodifiable, so callers cannot add or remove entries.
					result = Collections.unmodifiableList(Arrays.asList(responses));
				}
			} else {
				// A reply without data counts as malformed; JsonParseException is an IOException,
				// so the catch below turns it into an APIException.
				throw new JsonParseException("Could not parse response!", null);
			}
		} catch (IOException ioException) {
			throw new APIException(ioException);
		}
		return result;
	}
}
