package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.PushRegisterResponse;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.RequestBody;

/**
 * Sends the android push token to the backend so that it can be used to send push notifications to
 * the device.
 * <p>
 */
public class RegisterForPushRequest extends AbstractAPIRequest<PushRegisterResponse> {

	private final String pushToken;

	/**
	 * Calls {@link #RegisterForPushRequest(Session, String)} with null {@link Session}.
	 */
	public RegisterForPushRequest(@NonNull String pushToken) {
		this(null, pushToken);
	}

	/**
	 * Calls {@link AbstractAPIRequest#AbstractAPIRequest(String, Session)} with provided
	 * {@link Session} and "POST".
	 * 
	 * @param session - the session owner.
	 */
	public RegisterForPushRequest(Session session, @NonNull String pushToken) {
		super("POST", session);
		this.pushToken = pushToken;
	}

	@Override
	public RequestBody getRequestBody() {
		// The body is the JSON object {"token": "<token>"}; put writes a JSON null if the token is
		// null.
		final ObjectNode node = new ObjectNode(JsonNodeFactory.instance);

		node.put("token", pushToken);

		return RequestBody.create(JSON_MEDIA_TYPE, node.toString());
	}

	@Override
	public String getEncodedPath() {
		// This endpoint is on v1, while the other requests here use v2 paths.
		return "v1/registerforpush";
	}

	@Override
	public PushRegisterResponse parseResponse(InputStream stream) throws APIException {
		try {
			ObjectMapper mapper = getSharedObjectMapper();
			JsonNode node = mapper.readTree(stream);
			ensureNotErrorOrThrowException(node); // Check for error explicitly
			return mapper.treeToValue(node, PushRegisterResponse.class);
		} catch (IOException e) {
			throw new APIException(e);
		}
	}

}
