/*
 * Part of the stand-in for the app's own server (see StubServer): places to tag, read from the data
 * file places.json and answered for GET v2/places, nearest first, within the file's radius of the
 * "ll" coordinates ("latitude,longitude") and, for a non-empty "query", with that text in their
 * name or address.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer.ApiError;

final class PlacesApi implements StubServer.Api {
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final Store s;

    PlacesApi(Store store) {
        s = store;
    }

    @Override
    public Object handle(Req r) throws Exception {
        if (!r.on("GET", "v2/places")) {
            return null;
        }
        String[] ll = r.p("ll") == null ? new String[0] : r.p("ll").split(",");
        if (ll.length != 2) {
            throw new ApiError(400, "ll must be latitude,longitude");
        }
        double latitude = Double.parseDouble(ll[0].trim());
        double longitude = Double.parseDouble(ll[1].trim());
        String query = r.p("query") == null ? "" : r.p("query").trim().toLowerCase(Locale.ROOT);
        JsonNode file = s.data(r, "places.json");

        List<JsonNode> found = new ArrayList<>();
        for (JsonNode place : file.path("places")) {
            String text = (place.path("name").asText() + " " + place.path("address").asText()).toLowerCase(Locale.ROOT);
            if (distanceKm(latitude, longitude, place) <= file.path("radiusKm").asDouble() && text.contains(query)) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> distanceKm(latitude, longitude, place)));
        ArrayNode places = StubServer.JSON.createArrayNode();
        found.forEach(places::add);
        return Store.with("places", places);
    }

    /** Great-circle distance (haversine) from the coordinates to the place. */
    private static double distanceKm(double lat1, double lon1, JsonNode place) {
        double lat2 = place.path("location").path("latitude").asDouble();
        double lon2 = place.path("location").path("longitude").asDouble();
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}
