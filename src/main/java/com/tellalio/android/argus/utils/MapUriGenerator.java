/*
 * Builds a Google Static Maps image URL that draws a path with start and end markers.
 * createMapUriWithPath thins the path until it fits the point limit, picks an image scale from
 * screen density, encodes the remaining points as an encoded polyline, builds the marker
 * parameters and hands all of it to generateURL. Path entries are arrays whose elements at index 1
 * and 2 hold latitude and longitude. Separators inside parameter values use the pre-encoded '|'
 * kept in OR_URL_ENCODED.
 */
package com.tellalio.android.argus.utils;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Provides URI for Google Maps (static) image that includes a path drawn on it.
 */
public class MapUriGenerator {
    private static final String BASE_URL = "http://maps.googleapis.com/maps/api/staticmap?";

    /**
     * Upper bound on path points placed in the URL; longer paths are thinned repeatedly until they
     * fit.
     */
    private static final int MAPS_API_LOCATION_POINTS_LIMIT = 250;

    private static final String LOG_TAG = "MapUriGenerator";
    /**
     * URL-encoded form of '|', computed once at class load; it stays null if UTF-8 is reported
     * unsupported.
     */
    private static final String OR_URL_ENCODED;

    static {
        String orUrlEncoded = null;
        try {
            orUrlEncoded = URLEncoder.encode("|", "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            Log.e(LOG_TAG, "Could not find UTF-8 encoding!", uee);
        }
        OR_URL_ENCODED = orUrlEncoded;
    }


    /**
     * Assembles the query string. width and height are physical pixels, so the size parameter is
     * divided by scale and rounded up, e.g. 1081 x 600 at scale 2 gives size=541x300.
     */
    private static String generateURL(int width, int height, int color, int scale, String flatPath, String markers, boolean addLightness) {
        StringBuilder sb = new StringBuilder(2500);
        sb.append(BASE_URL);
        sb.append("size=");
        sb.append((int) Math.ceil((double) width / scale));
        sb.append("x");
        sb.append((int) Math.ceil((double) height / scale));
        sb.append("&");
        sb.append("scale=" + scale);

        if (flatPath != null && !flatPath.isEmpty()) {
            sb.append("&");
            sb.append("path=");
            //append color
            sb.append("color:");
            // Converts Android ARGB to the RGBA hex the API expects by moving the alpha byte to
            // the end, e.g. 0xFF3366CC becomes 0x3366CCFF; a color whose alpha byte is zero is
            // replaced by 0xDDDDDDFF.
            int newColor = (~0xffffff & color) == 0 ? 0xDDDDDDFF : (((color >> 24) & 0xFF) | ((color << 8) & 0xFFFFFF00));
            // Printed as eight uppercase hex digits after 0x, e.g. 0x3366CCFF.
            String colorStr = String.format("0x%08X", newColor);
            sb.append(colorStr);

            sb.append(OR_URL_ENCODED);
            //append weight
            sb.append("weight:");
            sb.append(5);

            sb.append(OR_URL_ENCODED);
            //append flatPath
            sb.append("enc:");
            try {
                // Polyline characters start at '?' and include ones reserved in URLs, so the text
                // is URL-encoded before it is appended.
                sb.append(URLEncoder.encode(flatPath, "UTF-8"));
            } catch (UnsupportedEncodingException uee) {
                Log.e(LOG_TAG, "Could not find UTF-8 encoding!", uee);
            }
        }

        if (markers != null && !markers.isEmpty()) {
            sb.append("&");
            sb.append(markers);
        }
        // add api key
        sb.append("&");
        sb.append("key=" + "YOUR_GOOGLE_MAPS_API_KEY");

        // Optional style that darkens and desaturates the whole map; createMapUriWithPath always
        // passes false.
        if (addLightness) {
            sb.append("&style=lightness:-30" + OR_URL_ENCODED + "saturation:-70");
        }


        return sb.toString();
    }

    /**
     * Returns the full image URL for the path drawn in ARGB color at width x height physical
     * pixels.
     */
    public static String createMapUriWithPath(int color, int width, int height, float density, ArrayNode mapPath) {
        // The first pass uses length factor 2; if more than the limit remain, later passes use 4,
        // 6, 8 and so on, each on the already thinned array, until at most
        // MAPS_API_LOCATION_POINTS_LIMIT points are left.
        ArrayNode decreasedPathArray = removeUnnecessaryPoints(mapPath, width, height, 2);

        if (decreasedPathArray.size() > MAPS_API_LOCATION_POINTS_LIMIT) {
            int lengthFactor = 4;
            while (decreasedPathArray.size() > MAPS_API_LOCATION_POINTS_LIMIT) {
                decreasedPathArray = removeUnnecessaryPoints(decreasedPathArray, width, height, lengthFactor);
                lengthFactor += 2;
            }
        }

        // Density to scale: 1.5 gives 1, 3.0 gives 2, 4.0 and above give 4.
        int scale;
        if (density < 2f){
            scale = 1;
        } else if (density < 4f){
            scale = 2;
        } else {
            scale = 4;
        }

        String encodedFlat = flattenPathToGoogleMapsFormat(decreasedPathArray);

        String markers = generateMarkers(decreasedPathArray, scale);

        String mapUri = generateURL(width, height, color, scale, encodedFlat, markers, false);
        return mapUri;
    }

    /**
     * Drops points that lie within a threshold of the last kept point, keeping the first and last
     * point. Paths under 50 points are returned unchanged. The threshold comes from the bounding
     * box: latitude span over width and longitude span over height, each multiplied by
     * lengthFactor, then combined as a squared distance.
     */
    private static ArrayNode removeUnnecessaryPoints(ArrayNode pathArray, int width, int height, int lengthFactor) {
        if (pathArray != null && pathArray.size() < 50) {
            return pathArray;
        }
        ArrayNode minArray = new ArrayNode(JsonNodeFactory.instance);
        double minLatitude = 0;
        double maxLatitude = 0;
        double minLongitude = 0;
        double maxLongitude = 0;
        if (pathArray != null && pathArray.size() > 1) {
            ArrayNode subarray = (ArrayNode) pathArray.get(0);
            minLatitude = subarray.get(1).asDouble();
            minLongitude = subarray.get(2).asDouble();
            maxLatitude = minLatitude;
            maxLongitude = minLongitude;
        }
        for (int i = 0; i < pathArray.size(); i++) {
            ArrayNode subarray = (ArrayNode) pathArray.get(i);
            double latitude = subarray.get(1).asDouble();
            double longitude = subarray.get(2).asDouble();
            if (minLatitude > latitude) {
                minLatitude = latitude;
            } else if (maxLatitude < latitude) {
                maxLatitude = latitude;
            }

            if (minLongitude > longitude) {
                minLongitude = longitude;
            } else if (maxLongitude < longitude) {
                maxLongitude = longitude;
            }
        }
        // Example: a latitude span of 0.05 over width 500 with factor 2 gives 0.0002, and a
        // longitude span of 0.08 over height 400 gives 0.0004, so minDistance = 0.0002² + 0.0004²
        // = 2.0e-7, which is compared with squared coordinate differences.
        double minDistanceLatitude = ((maxLatitude - minLatitude) / width) * lengthFactor;
        double minDistanceLongitude = ((maxLongitude - minLongitude) / height) * lengthFactor;
        double minDistance = minDistanceLatitude * minDistanceLatitude + minDistanceLongitude * minDistanceLongitude;

        minArray.add(pathArray.get(0));
        double oldLatitude = pathArray.get(0).get(1).asDouble();
        double oldLongitude = pathArray.get(0).get(2).asDouble();
        for (int i = 1; i < pathArray.size(); i++) {
            double lat = pathArray.get(i).get(1).asDouble();
            double lng = pathArray.get(i).get(2).asDouble();

            double dd = Math.pow(lng - oldLongitude, 2) + Math.pow(lat - oldLatitude, 2);
            // The last point is added even when it is close to the previous kept one, so the end
            // marker sits on the true end of the path.
            if (dd > minDistance || i + 1 == pathArray.size() /* include last point on path*/) {
                minArray.add(pathArray.get(i));
                oldLatitude = lat;
                oldLongitude = lng;
            }
        }
        return minArray;
    }

    /**
     * Builds start and end marker parameters joined by '&' from the first and last entries;
     * returns an empty string when there are fewer than two entries or the first entry has fewer
     * than three elements.
     */
    private static String generateMarkers(ArrayNode pathArray, int scale) {
        String markers = "";
        if (pathArray == null || pathArray.size() <= 1 || pathArray.get(0).size() <= 2) {
            return markers;
        }
        double startLatitude = pathArray.get(0).get(1).asDouble();
        double startLongitude = pathArray.get(0).get(2).asDouble();

        double endLatitude = pathArray.get(pathArray.size() - 1).get(1).asDouble();
        double endLongitude = pathArray.get(pathArray.size() - 1).get(2).asDouble();

        markers += generateShortLocationMarker(startLatitude, startLongitude, "http://bit.ly/1yKxghS", scale);
        markers += "&";
        markers += generateShortLocationMarker(endLatitude, endLongitude, "http://bit.ly/1woOrSW", scale);
        return markers;
    }

    /**
     * With an icon, scale and icon settings precede the coordinates; without one, only the
     * coordinates follow markers=.
     */
    private static String generateShortLocationMarker(double latitude, double longitude, String markerIcon, int scale) {
        String markers = "";
        if (markerIcon != null) {
            markers += "markers=scale:" + scale + OR_URL_ENCODED + "icon:" + markerIcon + OR_URL_ENCODED;
        } else {
            markers += "markers=";
        }
        // Locale.US forces a dot as decimal separator with six decimals, e.g. 48.5 and 2.25 give
        // 48.500000,2.250000.
        markers += String.format(Locale.US, "%.6f", latitude) + "," + String.format(Locale.US, "%.6f", longitude);
        return markers;
    }

    /**
     * Creates path parameter that can be used with Google Maps API (encoded polyline).
     */
    private static String flattenPathToGoogleMapsFormat(ArrayNode pathArray) {

        // Each point is stored as its difference from the previous point in units of 1e-5 degrees,
        // with the first point measured from 0,0; latitude delta is encoded before longitude
        // delta.
        StringBuffer flattenedPath = new StringBuffer();
        int plat = 0;
        int plng = 0;
        for (int i = 0; i < pathArray.size(); i++) {
            double latitude = pathArray.get(i).get(1).asDouble();
            double longitude = pathArray.get(i).get(2).asDouble();
            int late5 = floor1e5(latitude);
            int lnge5 = floor1e5(longitude);
            int dlat = late5 - plat;
            int dlng = lnge5 - plng;

            plat = late5;
            plng = lnge5;

            flattenedPath.append(encodeSignedNumber(dlat)).append(encodeSignedNumber(dlng));
        }
        return flattenedPath.toString();
    }

    /**
     * Truncates toward negative infinity rather than rounding, so negative coordinates move
     * further negative.
     */
    private static int floor1e5(double coordinate) {
        return (int) Math.floor(coordinate * 1e5);
    }

    /**
     * Shifts the value left by one bit and inverts it when negative, then encodes it.
     */
    private static String encodeSignedNumber(int num) {
        // Example: 3 becomes 6; -1 becomes -2 and is then inverted to 1. Non-negative inputs end
        // even and negative ones odd, so the sign is carried in the lowest bit.
        int sgn_num = num << 1;
        if (num < 0)
            sgn_num ^= 0xFFFFFFFF;
        return encodeNumber(sgn_num);
    }

    /**
     * Writes num in 5-bit groups, lowest first, and sets the 0x20 continuation bit on every group
     * but the last. Example: 40 gives (0x20 | 8) + 63 = 103 'g', then 1 + 63 = 64 '@', so the
     * result is "g@".
     */
    private static String encodeNumber(int num) {
        StringBuffer encodeString = new StringBuffer();
        while (num >= 0x20) {
            int nextValue = (0x20 | (num & 0x1f)) + 63;
            encodeString.append((char) (nextValue));
            num >>= 5;
        }
        // 63 - offset to move all values to the printable ASCII range (>= 63)
        encodeString.append((char) (num + 63));
        return encodeString.toString();
    }
}
