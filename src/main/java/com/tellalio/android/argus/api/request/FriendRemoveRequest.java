/*
 * Removes a friend with a DELETE to v2/friend/ followed by the URL-encoded user id, reporting true
 * once the reply parses as JSON and passes the server-error check.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Remove friend request
 */
public class FriendRemoveRequest extends AbstractAPIRequest<Boolean> {
	private static final String PATH = "v2/friend/%s";
	private String userId;

	public FriendRemoveRequest(String userId) {
		super("DELETE");
		this.userId = userId;

	}

	@Override
	public String getEncodedPath() {
		return formatURLEncoded(PATH, userId);
	}

	@Override
	public Boolean parseResponse(InputStream response) throws APIException {
		// rv becomes true only after the error check, and every failure leaves by exception, so
		// false is never returned.
		boolean rv = false;
		try {
			ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
			JsonNode node = objectMapper.readTree(response);
			ensureNotErrorOrThrowException(node);
			rv = true;
		} catch (IOException ioException) {
			throw new APIException(ioException);
		}

		return rv;
	}
}
