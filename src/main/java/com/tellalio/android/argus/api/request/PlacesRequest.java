package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.TaggablePlace;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Provides functionality for searching places, which match a search query, in the
 * surrounding area of the current coordinates.
 * 
 */
public class PlacesRequest extends AbstractAPIRequest<List<TaggablePlace>> {

    private final static String NODE = "places";
    private final static String COORDINATES_PARAMETER = "ll";
    private final static String QUERY_PARAMETER = "query";

	private final LatLng coordinates;
	private final String query;

	public PlacesRequest(@NonNull LatLng coordinates, @NonNull String query) {
		// Delegates with a null session.
		this(null, coordinates, query);
	}

	/**
	 * Calls {@link #AbstractAPIRequest(String, Session)} with provided {@link Session} and
	 * "GET".
	 * 
	 * @param session the session, may be null.
	 * @param coordinates The current coordinates.
	 * @param query the search query.
	 */
    public PlacesRequest(@Nullable Session session, @NonNull LatLng coordinates, @NonNull String query) {
    	super("GET", session);
    	// The asserts enforce the @NonNull contract at runtime and throw an AssertionFailedError
    	// on null.
    	Assert.assertNotNull("coordinates", coordinates);
    	Assert.assertNotNull("query", query);
    	
    	this.coordinates = coordinates;
    	this.query = query;
    }

    @Override
    public String getEncodedPath() {
        return "v2/places";
    }

    @Override
    public List<TaggablePlace> parseResponse(InputStream stream) throws APIException {
        return ResponseParser.ofArray(TaggablePlace[].class).parse(stream, NODE);
    }

    @Override
    public Map<String, String> getHttpParameters() {
    	Map<String, String> parameters = new HashMap<String, String>();
    	// For example, a latitude of 51.5 and a longitude of -0.12 are sent as ll=51.5,-0.12.
    	parameters.put(COORDINATES_PARAMETER, getCoordinatesParameter());
    	parameters.put(QUERY_PARAMETER, query);
		return parameters;
    }

	private String getCoordinatesParameter() {
		// Formatting a boxed double with %s gives Double.toString, so the decimal point does not
		// change with the locale.
		return String.format("%s,%s", coordinates.latitude, coordinates.longitude);
	}

	@Override
	public String toString() {
		return String.format("PlacesRequest{coordinates=%s, query='%s'}", coordinates, query);
	}
}
