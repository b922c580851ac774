package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.sanitizers.CheckInSanitizers;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * API request to get {@link CheckIn} object details by id.
 */
public class CheckInRequest extends AbstractAPIRequest<CheckIn> {

    /**
     * Default path suffix added to base url.
     */
    private static final String SUFFIX = "/%s/";
    /**
     * The CheckIn id to get information for.
     */
    private final String mId;

    /**
     * The user id to filter check-ins by.
     */
    private final String mUserId;

    /**
     * Sets whether to expand the CheckIns.
     */
    final private boolean mExpand;

    /**
     * Sets whether to include deleted CheckIns.
     */
    final private boolean mIncludeDeleted;

    /**
     * Simple CheckIn request builder pattern.
     */
    public static class Builder implements AbstractAPIRequest.Builder<CheckIn> {

        private final String mId;
        private String mUserId;
        private boolean mExpand;
        private boolean mIncludeDeleted;
        private Session mSession;

        public Builder(@NonNull String id) {
            mId = id;
        }

        public Builder setSession(Session session) {
            mSession = session;
            return this;
        }

        public Builder setExpandCheckIns(boolean expand) {
            mExpand = expand;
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
         * Creates a new CheckIn request based on set parameters.
         * @return a new CheckIn request.
         */
        @Override
        public CheckInRequest build() {
            // The id is passed through unchecked here; the constructor throws if it is null.
            return new CheckInRequest(mSession, mId, mUserId, mExpand, mIncludeDeleted);
        }
    }

    /**
     * Constructs a new instance of CheckInRequest.
     *
     * @param id The CheckIn id.
     */
    public CheckInRequest(@NonNull String id) {
        this(null, id, null, false, false);
    }

    /**
     * Constructs a new instance of CheckInRequest. Note, that it's better to use the
     * Builder class to set all you need.
     *
     * @param session   The client session
     * @param id        The CheckIn id
     * @param userId    The user id to filter check-ins by
     * @param expand    Whether to expand the check-in
     * @param includeDeleted  Whether to include deleted check-ins
     * @see Builder
     */
    public CheckInRequest(Session session, @NonNull String id, String userId, boolean expand,
                          boolean includeDeleted) {
        super("GET", session);
        mId = id;
        // The @NonNull annotation is not enforced at runtime, so the id is checked explicitly.
        if (mId == null) {
            throw new NullPointerException("CheckIn id cannot be null!");
        }
        mUserId = userId;
        mExpand = expand;
        mIncludeDeleted = includeDeleted;
    }

    /**
     * Get the request encoded path.
     *
     * @return The encoded path.
     * @see #formatURLEncoded(String, Object...)
     */
    @Override
    public String getEncodedPath() {
        // The trailing slash is part of the path sent to the server.
        return formatURLEncoded("v2/checkins/%s/", mId);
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

    @NonNull
    public String getId() {
        return mId;
    }

    @Override
    public Map<String, String> getHttpParameters() {
        final HashMap<String, String> params = new HashMap<>(8);
        // Expand and includeDeleted are always sent, as the expand-all or expand-none value and as
        // "true" or "false"; the user id is sent only when set.
        params.put("_expand", isExpandingCheckIns() ? HTTP_PARAM_EXPAND_VALUE_ALL : HTTP_PARAM_EXPAND_VALUE_NONE);
        params.put("_includeDeleted", String.valueOf(isIncludingDeleted()));
        if (mUserId != null) {
            params.put("userId", mUserId);
        }
        return params;
    }

    /**
     * Parses response InputStream and creates a sanitized {@link CheckIn} instance.
     *
     * @param response The response InputStream.
     * @return The response object.
     * @throws com.tellalio.android.argus.api.APIException Parsing / Internal errors.
     */
    @Override
    public CheckIn parseResponse(final InputStream response) throws APIException {
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            final CheckIn result = objectMapper.treeToValue(node, CheckIn.class);
            // The check-in is sanitized before it reaches the caller.
            CheckInSanitizers.sanitizeCheckIn(result);
            return result;
        } catch (final IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
