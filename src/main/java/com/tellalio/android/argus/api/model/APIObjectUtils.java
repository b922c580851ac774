package com.tellalio.android.argus.api.model;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public final class APIObjectUtils {

    private static final String LOG_TAG = "APIObjectUtils";

    /**
     * fragments available for all checkins - this is evil, but for now parsing fragment directly from
     * checkin json as a single object (not object and it's fragments)
     */
    public static final Set<String> FRAGMENTS_PROPERTIES_SET;

    static {
        // Property names without the leading '#'. Every lookup strips '#' first and then checks
        // this set.
        final Set<String> availableFragmentsProperties = new HashSet<>();

        // new fragments' names properties (without leading '#')
        availableFragmentsProperties.add("steps_profile");
        availableFragmentsProperties.add("charts");
        availableFragmentsProperties.add("workout");
        availableFragmentsProperties.add("wavedata");
        availableFragmentsProperties.add("other");
        availableFragmentsProperties.add("heartrate_profile");
        availableFragmentsProperties.add("pace_profile");
        availableFragmentsProperties.add("speed_profile");
        availableFragmentsProperties.add("distance_profile");
        availableFragmentsProperties.add("cadence_profile");
        availableFragmentsProperties.add("calorie_profile");
        availableFragmentsProperties.add("walktest");
        availableFragmentsProperties.add("scatterPlot");
        availableFragmentsProperties.add("fitness_workout_json");
        availableFragmentsProperties.add("path");
        availableFragmentsProperties.add("splits");
        FRAGMENTS_PROPERTIES_SET = Collections.unmodifiableSet(availableFragmentsProperties);
    }

    /**
     * fragments available for all checkins - this is evil, but for now parsing fragment directly from
     * checkin json as a single object (not object and it's fragments)
     */
    public static final Set<String> FRAGMENTS_SET;

    static {
        // The same names as FRAGMENTS_PROPERTIES_SET, each with a leading '#'. Adding a fragment
        // means adding it to both sets.
        final Set<String> availableFragments = new HashSet<>();

        // new fragments
        availableFragments.add("#steps_profile");
        availableFragments.add("#charts");
        availableFragments.add("#workout");
        availableFragments.add("#wavedata");
        availableFragments.add("#other");
        availableFragments.add("#heartrate_profile");
        availableFragments.add("#pace_profile");
        availableFragments.add("#speed_profile");
        availableFragments.add("#distance_profile");
        availableFragments.add("#cadence_profile");
        availableFragments.add("#calorie_profile");
        availableFragments.add("#walktest");
        availableFragments.add("#scatterPlot");
        availableFragments.add("#fitness_workout_json");
        availableFragments.add("#path");
        availableFragments.add("#splits");
        FRAGMENTS_SET = Collections.unmodifiableSet(availableFragments);
    }

    /**
     * Creates fragment from desired property name.
     *
     * @param propertyName name of the property to be fragmented by the API
     *                     service. Null and empty values are accepted -will result
     *                     in no-fragment.
     * @return '#' + {@code property} if got fragmentable name, else null.
     */
    @Nullable
    public static String createFragmentForProperty(String propertyName) {
        String rv = null;

        // For example, "charts" and "#charts" both give "#charts"; "foo", null and "" give null.
        if (propertyName != null) {
            // remove leading '#' if got such
            if (propertyName.startsWith("#")) {
                propertyName = propertyName.substring(1);
            }

            if (APIObjectUtils.FRAGMENTS_PROPERTIES_SET.contains(propertyName)) {
                rv = "#" + propertyName;
            }
        }

        return rv;
    }

    /**
     * unique device identifier string that is included in every remote id to
     * ensure uniqueness across devices
     */
    public static String getDeviceSpecificRemoteIdPrefix() {
        // Double-checked lazy initialisation; the field is volatile so the second check sees a
        // value published by another thread. The lock is on CheckIn.class, not on this class.
        if (sDeviceSerialId == null) {
            synchronized (CheckIn.class) {
                if (sDeviceSerialId == null) {
                    try {
                        final Context context = ApplicationContextProvider.getApplicationContext();

                        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if (deviceId == null) {
                            deviceId = "unknown";
                        }

                        // Combines the Android ID and the build serial, for example "abc:XYZ".
                        // Either part falls back to "unknown", so two devices missing both get the
                        // same prefix.
                        final String deviceSerial = deviceId + ":" + (Build.SERIAL  != null ? Build.SERIAL : "unknown");

                        // Uses the platform's default provider; if SHA-1 is unavailable an exception
                        // is thrown, caught below, and the prefix stays null.
                        MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
                        mDigest.update(deviceSerial.getBytes("UTF-8"));
                        // URL-safe Base64 with no padding or line breaks. The 20-byte SHA-1 digest
                        // becomes 27 characters.
                        sDeviceSerialId = Base64.encodeToString(mDigest.digest(),
                                Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_CLOSE);
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Exception will creating remoteid device specific prefix!", t);
                    }
                }
            }
        }

        return sDeviceSerialId;
    }

    private static volatile String sDeviceSerialId;

    // Generates a repeatable remote id for steps from the device prefix and the day timestamp
    public static String generateStepsRemoteId(long timestampInDays) {
        // The same day always gives the same id on a device; if the prefix is null this yields
        // "null_<days>".
        return getDeviceSpecificRemoteIdPrefix() + "_" + timestampInDays;
    }

    // Generates a unique remote id from the device prefix and the current time
    public static String generateNewRemoteId() {
        String remoteId = null;

        try {
            final String devicePrefix = getDeviceSpecificRemoteIdPrefix();
            // 16 bytes hold two longs: wall-clock milliseconds, then the monotonic nanoTime.
            // Together they make two ids created in the same millisecond differ.
            final ByteBuffer byteBuffer = ByteBuffer.allocate(16);

            byteBuffer.putLong(System.currentTimeMillis());
            byteBuffer.putLong(System.nanoTime());

            final byte[] uniqueByteStamp = byteBuffer.array();

            // Format is prefix + "-" + 22 Base64 characters, from 16 bytes without padding. A null
            // prefix gives a leading "null".
            remoteId = devicePrefix + "-" + Base64.encodeToString(uniqueByteStamp,
                    Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_CLOSE);
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Exception will creating remoteid!", t);
        }

        // Null only if building the id threw.
        return remoteId;
    }

    public static boolean isPropertyFragmentationAvailable(final String propertyName) {
        final String availableFragment = propertyOfFragment(propertyName);
        return (availableFragment != null);
    }

    /**
     * The reverse of createFragmentForProperty. "#path" and "path" both give "path"; unknown names
     * give null.
     */
    public static String propertyOfFragment(String fragmentedPropertyName) {
        String rv = null;

        if (fragmentedPropertyName != null) {
            // remove leading '#' if got such
            if (fragmentedPropertyName.startsWith("#")) {
                fragmentedPropertyName = fragmentedPropertyName.substring(1);
            }

            if (APIObjectUtils.FRAGMENTS_PROPERTIES_SET.contains(fragmentedPropertyName)) {
                rv = fragmentedPropertyName;
            }
        }

        return rv;
    }

    /**
     * Stricter than propertyOfFragment: the '#' is required, so a bare "path" is not a fragment.
     */
    public static boolean isFragment(final String propertyName) {
        return (propertyName != null && propertyName.startsWith("#") && APIObjectUtils.FRAGMENTS_PROPERTIES_SET
                .contains(propertyName.substring(1)));
    }


    @Nullable
    public static <T extends ICheckIn> T getOldestCheckIn(final List<T> checkIns) {
        T checkIn = null;
        if (checkIns != null && !checkIns.isEmpty()) {
            if (checkIns.size() > 1) {
                for (T c : checkIns) {
                    if (checkIn == null || c.getTimeStamp() < checkIn.getTimeStamp()) {
                        checkIn = c;
                    }
                }
            } else {
                checkIn = checkIns.get(0);
            }
        }
        return checkIn;
    }

    @Nullable
    public static <T extends ICheckIn> T getNewestCheckIn(final List<T> checkIns) {
        T checkIn = null;
        if (checkIns != null && !checkIns.isEmpty()) {
            if (checkIns.size() > 1) {
                for (T c : checkIns) {
                    if (checkIn == null || c.getTimeStamp() > checkIn.getTimeStamp()) {
                        checkIn = c;
                    }
                }
            } else {
                checkIn = checkIns.get(0);
            }
        }
        return checkIn;
    }

    /**
     * Make a JSON type list of photos which, just have one image, as property of a check-in
     *
     * @return a list containing one photo if photoUri is not null otherwise null
     */
    @Nullable
    public static final List<HashMap<String, Object>> createPhotoJsonObject(@Nullable Uri photoUrl) {
        List<HashMap<String, Object>> jsonNode = null;
        if (photoUrl != null) {
            jsonNode = new ArrayList<HashMap<String, Object>>();
            final HashMap<String, Object> singlePhoto = new HashMap<String, Object>();
            singlePhoto.put("href", photoUrl.toString());
            jsonNode.add(singlePhoto);
        }
        return jsonNode;
    }

    /**
     * Read-only. Convenient method to get the first photo out of CheckIn's photo
     * list.
     *
     * @return null if there's no such property, or it deserialized to empty list.
     * Otherwise returns photo's location.
     */
    @Nullable
    public static String getPhotoUri(final ICheckIn checkIn) {
        String rv = null;

        if (checkIn != null && checkIn.containsProperty("photos")) {
            @SuppressWarnings("unchecked")
            final List<HashMap<String, Object>> list = checkIn.getPropertyAsList("photos");

            // An empty or null list is logged and gives null; only the first entry is read.
            if (list != null && list.size() > 0) {

                // A non-String href would throw ClassCastException here.
                rv = (String) list.get(0).get("href");
                if (rv == null) {
                    Log.w(LOG_TAG, "Could not read valid uri - \"href\" property is null!");
                }

            } else {
                Log.w(LOG_TAG, "Could not read valid uri - photos list is empty!");
            }
        }

        return rv;
    }

    /**
     * Returns all photos uris from checkin list. Useful for multiphoto checkins.
     *
     * @return null if there is no photos list or it is empty, otherwise the array of parsed uris.
     */
    public static Uri[] getPhotoUris(final ICheckIn checkIn) {
        Uri[] rv = null;

        if (checkIn != null && checkIn.containsProperty("photos")) {
            @SuppressWarnings("unchecked")
            final List<HashMap<String, Object>> list = checkIn.getPropertyAsList("photos");

            // Entries whose href is null or fails to parse are skipped, so the array may be
            // shorter than the list, or empty, but not null.
            if (list != null && list.size() > 0) {
                final List<Uri> rvList = new LinkedList<Uri>();
                Uri uri;
                String aUri;

                for (final HashMap<String, Object> s : list) {
                    aUri = (String) s.get("href");

                    if (aUri != null) {
                        try {
                            uri = Uri.parse(aUri);
                            rvList.add(uri);
                        } catch (final Throwable t) {
                            Log.w(LOG_TAG, "Could not parse uri - \"href\" property is ill formatted!", t);
                        }
                    } else {
                        Log.w(LOG_TAG,  "Could not read valid uri - \"href\" property is null!");
                    }
                }

                rv = new Uri[rvList.size()];
                rvList.toArray(rv);
            } else {
                Log.w(LOG_TAG, "Could not read valid uri - photos list is empty!");
            }
        }

        return rv;
    }

    /**
     * Creates CheckIn object with implicitly attached current session's user id.
     */
    public static CheckIn createCheckInWithCurrentUserId(@NonNull final ActivityDefinition activityDefinition) {
        Assert.assertNotNull("activityDefinition", activityDefinition);

        final CheckIn checkIn = new CheckIn(activityDefinition);
        tryAttachCurrentUserIdToCheckIn(checkIn);

        return checkIn;
    }

    /**
     * A missing session leaves user_id unset; any exception is logged and not rethrown.
     */
    public static void tryAttachCurrentUserIdToCheckIn(final CheckIn checkIn) {
        try {
            final Session defaultSession = SessionController.getDefaultSession();

            if (defaultSession != null) {
                checkIn.setProperty("user_id", defaultSession.getUserId());
            }
        } catch (final Throwable t) {

            Log.w(LOG_TAG, "Could not attach current user id to check-in!", t);
        }
    }

}
