package com.tellalio.android.argus.api.request;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIServerException;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * The <code>AbstractAPIRequest</code> class is an abstract implementation of {@link APIRequest} interface.
 *
 * @param <T> input type for the <code>response</code> on {@link #parseResponse(InputStream)} method.
 */
public abstract class AbstractAPIRequest<T> implements APIRequest<T> {

    /**
     * LOG_TAG on which we will log all messages in logcat.
     */
    private static final String LOG_TAG = AbstractAPIRequest.class.getSimpleName();

    private final String mMethod;

    /**
     * Created eagerly so getUserInfo never returns null.
     */
    private Bundle mUserInfo = new Bundle();

    private Session mSession;

    public interface Builder<T> {

        APIRequest<T> build();
    }

    // Each argument is URL-encoded before it is formatted into the path.
    protected static String formatURLEncoded(@NonNull String urlFormat, String... formatArgs) {
        return formatURLEncoded(Locale.US, urlFormat, formatArgs);
    }

    /**
     * On any encoding or formatting failure the error is logged and the unformatted format is
     * returned, so placeholders such as %s may reach the URL. A null argument makes URLEncoder
     * throw, which also lands here. Example: "v2/food?upc=%s" with "a b" gives "v2/food?upc=a+b".
     */
    protected static String formatURLEncoded(@NonNull Locale locale, @NonNull String format, String... formatArgs) {
        if (formatArgs != null && formatArgs.length > 0) {
            try {
                // Declared Object[] so the array is passed as the varargs of String.format rather
                // than as one argument.
                Object[] urlParams = new String[formatArgs.length];
                for (int i = 0; i < formatArgs.length; i++) {
                    urlParams[i] = URLEncoder.encode(formatArgs[i], "UTF-8");
                }
                format = String.format(locale, format, urlParams);
            } catch (Throwable th) {
                Log.e(LOG_TAG, "Could not encode url!", th);
            }
        }
        return format;
    }

    /**
     * Returns the shared JSON <code>ObjectMapper</code> from {@link ObjectMapperProvider}.
     *
     * @return the shared JSON <code>ObjectMapper</code>.
     */
    protected static ObjectMapper getSharedObjectMapper() {
        return ObjectMapperProvider.getSharedJsonInstance();
    }

    /**
     * Only the presence of "error" matters; a missing code becomes 0 and a missing errorDetail an
     * empty string.
     */
    public static void ensureNotErrorOrThrowException(JsonNode jsonNode) throws APIServerException {
        if (jsonNode.has("error")) {
            JsonNode errorNode = jsonNode.get("error");
            String errorDetail = errorNode.has("errorDetail") ? errorNode.get("errorDetail").asText("") : "";
            int code = errorNode.has("code") ? errorNode.get("code").asInt(0) : 0;
            throw new APIServerException(code, errorDetail);
        }
    }

    /**
     * This constructor is protected because it is a helper for the extending classes.
     *
     * @param httpMethod the HTTP request method.
     */
    protected AbstractAPIRequest(@NonNull String httpMethod) {
        this(httpMethod, null);
    }

    protected AbstractAPIRequest(@NonNull String httpMethod, Session session) {
        mMethod = httpMethod;
        mSession = session;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getHttpMethod() {
        return mMethod;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestBody getRequestBody() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Session getSession(Session secureSession) {
        // The session given to the constructor takes precedence; otherwise the caller's secure
        // session is used.
        return mSession != null ? mSession : secureSession;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getHttpParameters() {
        return null;
    }

    /**
     * Skipping null values keeps the literal "null" out of the parameters.
     */
    protected void insertIfNotNull(HashMap<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @NonNull
    @Override
    public Bundle getUserInfo() {
        return mUserInfo;
    }
}
