/*
 * Sends place lookups through the shared API instance without blocking, and the result arrives
 * later in the given callback. The two overloads build the same PlacesRequest; one passes the
 * caller's query text.
 */
package com.tellalio.android.argus.service;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.TaggablePlace;
import com.tellalio.android.argus.api.request.PlacesRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class LocationService {

    private final API api = API.getInstance();

    public void getTaggablePlaces(LatLng coordinates, String query, API.OnAPIAsyncResponse<List<TaggablePlace>> callback) {
        final PlacesRequest apiRequest = new PlacesRequest(coordinates, query);
        api.asyncCallRequest(apiRequest, callback);
    }

    public void getTaggablePlaces(LatLng coordinates, API.OnAPIAsyncResponse<List<TaggablePlace>> callback) {
        // Without a query, an empty string is sent as the search text.
        final PlacesRequest apiRequest = new PlacesRequest(coordinates, "");
        api.asyncCallRequest(apiRequest,callback);
    }

}
