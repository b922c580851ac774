/*
 * Sends the device's coordinates to v2/myweather as the query parameters "long" and "lat", and
 * reports success as a Boolean. Coordinates come either directly or from the nested Builder, which
 * can read the latest known location through LocationHelper. The reply body is not mapped: once
 * the error check passes, the result is true.
 */
package com.tellalio.android.argus.api.request;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.LocationHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WeatherRequest extends AbstractAPIRequest<Boolean> {

    private final static String LOG_TAG = "WeatherRequest";

    public static class Builder implements AbstractAPIRequest.Builder<Boolean> {

        private final double mLongitude;

        private final double mLatitude;

        private Session mSession;

        /**
         * Takes the coordinates from the LatLng that LocationHelper returns for this context, at
         * the moment the builder is created, not when build is called.
         */
        public Builder(@NonNull Context context) {
            LatLng latestLocation = LocationHelper.getLatestLocation(context);

            mLatitude = latestLocation.latitude;
            mLongitude = latestLocation.longitude;
        }

        /**
         * Longitude comes first here and in the WeatherRequest constructors, which is the reverse
         * of LatLng's order; swapping the two arguments gives no error but sends the wrong
         * position.
         */
        public Builder(double longitude, double latitude) {
            mLongitude = longitude;
            mLatitude = latitude;
        }

        public Builder addSession(Session session) {
            mSession = session;

            return this;
        }

        @Override
        public WeatherRequest build() {
            return new WeatherRequest(mSession, mLongitude, mLatitude);
        }

    }

    private double mLongitude;
    private double mLatitude;

    public WeatherRequest(double longitude, double latitude) {
        this(null, longitude, latitude);
    }

    public WeatherRequest(Session session, double longitude, double latitude) {
        super("GET", session);

        mLongitude = longitude;
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    @Override
    public String getEncodedPath() {
        return "v2/myweather";
    }

    @Override
    public Map<String, String> getHttpParameters() {
        // A new map is built on each call from the stored doubles.
        HashMap<String, String> httpParameters = new HashMap<>();

        // String.valueOf uses Double.toString, so 13.4 is sent as "13.4", while a value below
        // 0.001 such as 0.0001 is sent in scientific form as "1.0E-4".
        httpParameters.put("long", String.valueOf(mLongitude));
        httpParameters.put("lat", String.valueOf(mLatitude));

        return httpParameters;
    }

    @Override
    public Boolean parseResponse(InputStream responseStream) throws APIException {
        try {
            ObjectMapper objectMapper = getSharedObjectMapper();
            JsonNode rootNode = objectMapper.readTree(responseStream);

            ensureNotErrorOrThrowException(rootNode);

            // True only means the reply parsed and passed the error check; failures come out as
            // APIException, never as false.
            return true;
        } catch (IOException e) {
            throw new APIException(e);
        }
    }

}
