/*
 * Gets the current premium status with a GET and maps the whole reply object to PremiumStatus. One
 * constructor passes only the method to the base class; the other also passes a session.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provides functionality for getting the current premium status.
 * 
 */
public class PremiumStatusRequest extends AbstractAPIRequest<PremiumStatus> {

	/**
	 * Constant path returned unchanged by getEncodedPath.
	 */
	private static final String PATH = "v2/assets/com.fitnessbuddy.premium";
	
	public PremiumStatusRequest() {
		super("GET");
	}
	
	public PremiumStatusRequest(Session aSession) {
		super("GET", aSession);
	}

	@Override
	public String getEncodedPath() {
		return PATH;
	}

	@Override
	public PremiumStatus parseResponse(InputStream stream) throws APIException {
        try {
        	ObjectMapper mapper = getSharedObjectMapper();
			JsonNode node = mapper.readTree(stream);
			ensureNotErrorOrThrowException(node);
			// The root itself is mapped, not a child node; mapping failures are IOExceptions and
			// so become APIException.
			return mapper.treeToValue(node, PremiumStatus.class);
		} catch (IOException e) { throw new APIException(e); }
	}

}
