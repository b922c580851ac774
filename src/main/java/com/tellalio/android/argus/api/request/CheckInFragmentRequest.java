package com.tellalio.android.argus.api.request;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.Session;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

import junit.framework.Assert;

/**
 * An API request to get a fragment properties for a check-in.
 *
 */
public class CheckInFragmentRequest<T> extends AbstractAPIRequest<T> {

    /**
     * The entry's id to get the data for.
     */
    private final String mId;

    /**
     * The fragment property name.
     */
    private final String mFragmentPropertyName;

    /**
     * The response class of the object to deserialize.
     */
    private final Class<T> mResponseClass;

    /**
     * This format is not used; the path is built from the literal in getEncodedPath.
     */
    private static final String ENCODED_PATH_FORMAT_FOR_FRAGMENT = "/%s/%s";

    /**
     * Constructs a new instance of CheckInFragmentRequest.
     *
     * @param id           The entry's id to get the data for
     * @param responseClass The object class of the results
     * @param fragmentName The fragment name
     */
    public CheckInFragmentRequest(@NonNull String id, @NonNull Class<T> responseClass, @NonNull String fragmentName) {
        // A null session is handed to the full constructor, leaving the base class to supply its
        // default.
        this(null, id, responseClass, fragmentName);
    }

    /**
     * Constructs a new instance of CheckInFragmentRequest.
     *
     * @param session      The client session
     * @param id           The entry's id to get the data for
     * @param responseClass The object class of the results
     * @param fragmentPropertyName The fragment name
     */
    public CheckInFragmentRequest(Session session, @NonNull String id,
                                  @NonNull Class<T> responseClass, @NonNull String fragmentPropertyName) {
        super("GET", session);
        mId = id;
        // The fragment name is mapped to the JSON property that holds it in the response;
        // unsupported names map to null.
        final String propertyName = APIObjectUtils.propertyOfFragment(fragmentPropertyName);
        // Fails fast at construction, so the request never goes out with an unknown fragment.
        Assert.assertTrue("Defined fragment \"" + fragmentPropertyName + "\" is not supported!", propertyName != null);
        mFragmentPropertyName = propertyName;
        mResponseClass = responseClass;
    }

    /**
     * Gets request's encoded path.
     *
     * @return The encoded path.
     * @see #formatURLEncoded(String, Object...)
     */
    @Override
    public String getEncodedPath() {
        // Both the id and the property name are URL-encoded into the path, e.g.
        // v2/checkins/abc/notes for id "abc" and property "notes".
        return formatURLEncoded("v2/checkins/%s/%s", mId, mFragmentPropertyName);
    }

    /**
     * Parses response InputStream and creates result object that should be type of
     * response class passed in constructor.
     *
     * @param response The response InputStream.
     * @return The response object.
     * @throws APIException Parsing / Internal errors.
     */
    @Override
    public T parseResponse(final InputStream response) throws APIException {
        try {
            final ObjectMapper objectMapper = getSharedObjectMapper();
            final JsonNode node = objectMapper.readTree(response);
            ensureNotErrorOrThrowException(node);
            // The response must carry the fragment property; a missing one is reported as a parse
            // error, wrapped as an APIException below.
            if (!node.has(mFragmentPropertyName)) {
                throw new JsonParseException("Could not parse response!", null);
            }
            // Only the fragment's own sub-tree is deserialized, not the whole response.
            final T result = objectMapper.treeToValue(node.get(mFragmentPropertyName), mResponseClass);
            return result;
        } catch (final IOException ioException) {
            throw new APIException(ioException);
        }
    }
}
