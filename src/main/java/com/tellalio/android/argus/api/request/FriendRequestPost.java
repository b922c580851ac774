/*
 * Sends a friend request with a POST to v2/friendrequests, naming the recipient in the JSON body,
 * and maps the whole reply into a FriendRequestResponse.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.FriendRequestResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.RequestBody;

/**
 * Send a request to another user to be their friend.
 */

public class FriendRequestPost extends AbstractAPIRequest<FriendRequestResponse> {

	private String userId;

	public FriendRequestPost(String userId) {
		super("POST");
		this.userId = userId;
	}

	@Override
	public String getEncodedPath() {
		return "v2/friendrequests";
	}

	@Override
	public RequestBody getRequestBody() {
		RequestBody requestBody = null;
		// With a null userId no body is built and null is returned.
		if (userId != null) {
			ObjectNode jsonNode = new ObjectNode(JsonNodeFactory.instance);
			// The recipient goes in a to array with an id: prefix, e.g. userId 42 gives
			// {"to":["id:42"]}.
			jsonNode.putArray("to").add("id:" + userId);
			requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonNode.toString());
		}
		return requestBody;
	}

	@Override
	public FriendRequestResponse parseResponse(InputStream response) throws APIException {
		try {
			ObjectMapper objectMapper = getSharedObjectMapper();
			JsonNode node = objectMapper.readTree(response);
			ensureNotErrorOrThrowException(node);
			// The whole reply, not a nested field, is mapped to the result.
			return objectMapper.treeToValue(node, FriendRequestResponse.class);
		} catch (IOException ioException) {
			throw new APIException(ioException);
		}
	}
}
