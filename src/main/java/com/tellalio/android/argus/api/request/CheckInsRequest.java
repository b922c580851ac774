package com.tellalio.android.argus.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.sanitizers.CheckInSanitizers;
import com.tellalio.android.argus.gcm.RegistrationIntentService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An API request to get check-ins from the server.
 *
 * @see ICheckIn
 */
public class CheckInsRequest extends AbstractAPIRequest<CheckIns> {

    private static final String LOG_TAG = "CheckInsRequest";

    /**
     * The user id to filter check-ins by.
     */
    private final String mUserId;

    /**
     * The type of data to query check-ins by.
     */
    private final String mType;

    /**
     * The subtype of data to query check-ins by.
     */
    private final String mSubtype;

    /**
     * Sets whether to expand the Check-Ins.
     */
    final private boolean mExpand;

    /**
     * Sets whether to include deleted check ins.
     */
    final private boolean mIncludeDeleted;

    /**
     * If set, only returns CheckIns which have timestamp before this date.
     */
    private final Long mTimestampBefore;

    /**
     * If set, only returns CheckIns which have timestamp after this date.
     */
    private final Long mTimestampAfter;

    /**
     * If set, only returns CheckIns which have modified after this date.
     */
    private final Long mModifiedAfter;

    /**
     * Maximum number of CheckIns to return.
     */
    private final Integer mLimit;


    /**
     * Simple CheckIns request builder pattern.
     */
    public static class Builder implements AbstractAPIRequest.Builder<CheckIns> {

        private String mUserId;
        private boolean mExpand;
        private boolean mIncludeDeleted;
        private Long mModifiedAfter;
        private Long mTimestampBefore;
        private Long mTimestampAfter;
        private Integer mLimit;
        private String mType;
        private String mSubtype;
        private Session mSession;

        public Builder setSession(Session session) {
            mSession = session;
            return this;
        }

        public Builder setModifiedAfter(Long modifiedAfter) {
            mModifiedAfter = modifiedAfter;
            return this;
        }

        public Builder setTimestampBefore(Long timestampBefore) {
            mTimestampBefore = timestampBefore;
            return this;
        }

        public Builder setTimestampAfter(Long timestampAfter) {
            mTimestampAfter = timestampAfter;
            return this;
        }

        public Builder setLimit(Integer limit) {
            mLimit = limit;
            return this;
        }

        public Builder setExpandCheckIns(boolean expand) {
            mExpand = expand;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setSubtype(String subtype) {
            mSubtype = subtype;
            return this;
        }

        public Builder setUserId(String userId) {
            mUserId = userId;
            return this;
        }

        public Builder setIncludeDeleted(boolean includeDeleted) {
            mIncludeDeleted = includeDeleted;
            return this;
        }

        /**
         * Creates a new CheckIns request based on set parameters.
         * @return a new CheckIns request.
         */
        @Override
        public CheckInsRequest build() {
            // Unset filters reach the request as null and are then left out of the HTTP
            // parameters.
            return new CheckInsRequest(mSession, mUserId, mType, mSubtype, mTimestampBefore, mTimestampAfter,
                    mModifiedAfter, mLimit, mExpand, mIncludeDeleted);
        }
    }

    /**
     * Constructs a new instance of CheckInsRequest. Note, that it's better to use the
     * Builder class to set all you need.
     *
     * @param userId    The user id to filter check-ins by
     * @param type      The type to filter check-ins by
     * @param subtype   The subtype to filter check-ins by
     * @param beforeTimestamp If set, will only return check-ins with timestamp before this value
     * @param afterTimestamp  If set, will only return check-ins with timestamp after this value
     * @param modifiedAfter If set, will only return check-ins modified after this value
     * @param limit Num of requested check-ins to load per request
     * @param expand  Sets whether to expand the check-ins
     * @param includeDeleted  Sets whether to include deleted check-ins
     * @see Builder
     */
    public CheckInsRequest(String userId, String type, String subtype, Long beforeTimestamp,
                           Long afterTimestamp, Long modifiedAfter, Integer limit, boolean expand,
                           boolean includeDeleted) {
        this(null, userId, type, subtype, beforeTimestamp, afterTimestamp, modifiedAfter, limit,
                expand, includeDeleted);
    }

    /**
     * Constructs a new instance of CheckInsRequest.
     *
     * @param session   The client session to construct request with.
     * @param userId    The user id to filter check-ins by
     * @param type      The type to filter check-ins by
     * @param subtype   The subtype to filter check-ins by
     * @param beforeTimestamp If set, will only return check-ins with timestamp before this value
     * @param afterTimestamp  If set, will only return check-ins with timestamp after this value
     * @param modifiedAfter If set, will only return check-ins modified after this value
     * @param limit Num of requested check-ins to load per request
     * @param expand  Sets whether to expand the check-ins
     * @param includeDeleted  Sets whether to include deleted check-ins
     * @see Builder
     */
    public CheckInsRequest(Session session, String userId, String type, String subtype, Long beforeTimestamp,
                           Long afterTimestamp, Long modifiedAfter, Integer limit, boolean expand,
                           boolean includeDeleted) {
        super("GET", session);
        mUserId = userId;
        mType = type;
        mSubtype = subtype;
        mExpand = expand;
        mIncludeDeleted = includeDeleted;
        mTimestampBefore = beforeTimestamp;
        mTimestampAfter = afterTimestamp;
        mModifiedAfter = modifiedAfter;
        mLimit = limit;
    }

    /**
     * Get the request encoded path.
     *
     * @return The encoded path.
     */
    @Override
    public String getEncodedPath() {
        return "v2/checkins";
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isExpandingCheckIns() {
        return mExpand;
    }

    public boolean isIncludingDeleted() {
        return mIncludeDeleted;
    }

    public Long getModifiedAfter() {
        return mModifiedAfter;
    }

    public Long getTimestampBefore() {
        return mTimestampBefore;
    }

    public Long getTimestampAfter() {
        return mTimestampAfter;
    }

    public Integer getLimit() {
        return mLimit;
    }

    public String getType() {
        return mType;
    }

    public String getSubtype() {
        return mSubtype;
    }

    /**
     * Overrides the base method to add the HTTP parameters which will be attached to
     * the request.
     *
     * @return A Map of parameter names to their values. The map might be empty, but not null.
     */
    @Override
    public Map<String, String> getHttpParameters() {
        // Always holds _expand and _includeDeleted; each filter is added only when it is non-null,
        // e.g. limit 50 is sent as "50".
        final HashMap<String, String> params = new HashMap<>(8);
        params.put("_expand", isExpandingCheckIns() ? HTTP_PARAM_EXPAND_VALUE_ALL : HTTP_PARAM_EXPAND_VALUE_NONE);
        params.put("_includeDeleted", String.valueOf(isIncludingDeleted()));
        if (mUserId != null) {
            params.put("userId", mUserId);
        }
        if (mTimestampBefore != null) {
            params.put("beforeTimestamp", String.valueOf(mTimestampBefore));
        }
        if (mTimestampAfter != null) {
            params.put("afterTimestamp", String.valueOf(mTimestampAfter));
        }
        if (mModifiedAfter != null) {
            params.put("modifiedAfter", String.valueOf(mModifiedAfter));
        }
        if (mType != null) {
            params.put("type", mType);
        }
        if (mSubtype != null) {
            params.put("subtype", mSubtype);
        }
        if (mLimit != null) {
            params.put("limit", String.valueOf(mLimit));
        }

        // Register for push with the GCM token, if one is available.
        final Context context = ApplicationContextProvider.getApplicationContext();
        // Every check-ins query also carries the push token when one is stored, so the server can
        // register this device for push.
        final String gcmToken = RegistrationIntentService.getGcmToken(context);
        if (!TextUtils.isEmpty(gcmToken)) {
            params.put("_registerForPushWithToken", gcmToken);
        }

        return params;
    }

    /**
     * Parses response InputStream and creates {@link CheckIns} instance.
     * Check-ins that cannot be parsed are logged and skipped.
     *
     * @param response The response InputStream.
     * @return The response object.
     * @throws APIException Parsing / Internal errors.
     */
    @Override
    public CheckIns parseResponse(final InputStream response) throws APIException {
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // A missing "hasMore" field makes get() return null and this call throw; a non-boolean
            // value is read with a default of true.
            final boolean hasMore = node.get("hasMore").asBoolean(true);
            // The "checkins" field must be present and be a JSON array, otherwise this cast or the
            // size call throws.
            final ArrayNode checkInsJsonArray = (ArrayNode) node.get("checkins");
            final int count = checkInsJsonArray.size();
            final ArrayList<ICheckIn> checkInArrayList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final JsonNode checkInNode = checkInsJsonArray.get(i);
                // Failures are caught per entry, so one bad check-in is logged and dropped while
                // the rest are still returned.
                try {
                    final CheckIn checkIn = objectMapper.treeToValue(checkInNode, CheckIn.class);
                    CheckInSanitizers.sanitizeCheckIn(checkIn);
                    checkInArrayList.add(checkIn);
                } catch (final Throwable t) {
                    Log.e(LOG_TAG, "Could not parse json as check in!\nJSON:\n" + checkInNode, t);
                }
            }
            // The list may be shorter than the server's array because entries that failed to parse
            // are left out.
            final CheckIns result = new CheckIns(checkInArrayList, hasMore);
            return result;
        } catch (final IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
