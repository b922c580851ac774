/*
 * Asks the server to start password recovery for an email address with a GET that carries the
 * address as the recoverPassword query parameter. The Builder only forwards the address to the
 * constructor, which trims it and rejects null or blank input before the request exists.
 * parseResponse ignores the reply's content and yields true once the reply parses and is not an
 * error reply; failures raise APIException rather than returning false.
 */
package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the API for password recovery.
 * 
 */
public class RecoverPasswordRequest
extends AbstractAPIRequest<Boolean> {

	public static class Builder implements AbstractAPIRequest.Builder<Boolean> {
		
		/**
		 * Kept untrimmed; the request constructor does the checking.
		 */
		private final String mEmailAddress;
		
		public Builder(@NonNull String aEmailAddress) {
			mEmailAddress = aEmailAddress;
		}

		@Override
		public RecoverPasswordRequest build() {
			return new RecoverPasswordRequest(mEmailAddress);
		}
		
	}
	
	private final String mEmailAddress;
	
	/**
	 * Calls {@link #AbstractAPIRequest(String, Session)} with
	 * "GET" and null {@link Session}.
	 * 
	 * @param aEmailAddress the email address, trimmed; must not be null nor empty.
	 */
	public RecoverPasswordRequest(@NonNull String aEmailAddress) {
		// No session is passed to the base class.
		super("GET", null);
		
		if (aEmailAddress == null || (aEmailAddress = aEmailAddress.trim()).length() <= 0)
			throw new NullPointerException("Email address cannot be null nor empty!");
		mEmailAddress = aEmailAddress;
	}
	
	public String getEmailAddress() { return mEmailAddress; }
	
	@Override
	public String getEncodedPath() {
		return "v2/utils";
	}
	
	@Override
	public Map<String, String> getHttpParameters() {
        Map<String, String> urlParameters = new HashMap<String, String>();
        // The address travels as a query value, not in a request body.
        urlParameters.put("recoverPassword", getEmailAddress());
		return urlParameters;
	}
	
	@Override
	public Boolean parseResponse(InputStream stream) throws APIException {
        try {
        	ObjectMapper mapper = getSharedObjectMapper();
        	JsonNode node = mapper.readTree(stream);
        	ensureNotErrorOrThrowException(node);			// Check for error explicitly
        	// The parsed tree is used only for the error check.
        	return true;
        } catch (IOException e) { throw new APIException(e); }
	}
	
}
