/*
 * Records a decision on a friend request with a PUT to v2/friendrequest/ followed by the encoded
 * user id, sending the decision as the status field of a JSON body. IGNORED, REVOKED and ACCEPTED
 * are the decision values offered to callers, though the constructor accepts any string.
 * parseResponse returns true once the reply passes the server-error check.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.RequestBody;

/**
 * Respond to a friend request, or cancel one you have sent.
 */
public class FriendRequestDecisionRequest extends AbstractAPIRequest<Boolean> {
	/**
 	 * The friend request was ignored
 	 */
	public static final String IGNORED = "ignored";

	/**
	 * The outgoing request was revoked
	 */
	public static final String REVOKED = "revoked";

	/**
	 * The request was accepted
	 */
	public static final String ACCEPTED = "accepted";
	private static final String PATH = "v2/friendrequest/%s";

	private String decision;
	private String userId;

	public FriendRequestDecisionRequest(String userId, String decision) {
		super("PUT");
		this.decision = decision;
		this.userId = userId;
	}

	@Override
	public RequestBody getRequestBody() {
		ObjectNode jsonNode = new ObjectNode(JsonNodeFactory.instance);
		// For decision ACCEPTED the body is {"status":"accepted"}.
		jsonNode.put("status", decision);
		return RequestBody.create(JSON_MEDIA_TYPE, jsonNode.toString());
	}

	@Override
	public String getEncodedPath() {
		return formatURLEncoded(PATH, userId);
	}

	@Override
	public Boolean parseResponse(InputStream response) throws APIException {
		boolean rv = false;
		try {
			ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
			JsonNode node = objectMapper.readTree(response);
			ensureNotErrorOrThrowException(node);
			// rv becomes true only after the error check, and every failure leaves by exception,
			// so false is never returned.
			rv = true;
		} catch (IOException ioException) {
			throw new APIException(ioException);
		}

		return rv;
	}
}
