/*
 * Declares what every backend request supplies so a caller can send it and read the reply. The
 * caller reads the HTTP method, the encoded path, the query parameters, an optional body and the
 * session to authenticate with. It then passes the response stream to parseResponse, which returns
 * a typed result of T. The shared constants name the HTTP methods, the query parameter keys and
 * values, and the two media types a body may use.
 */
package com.tellalio.android.argus.api.request;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Session;

import java.io.InputStream;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public interface APIRequest<T> {

    // Request Methods.
    String HTTP_METHOD_GET = "GET";
    String HTTP_METHOD_POST = "POST";
    String HTTP_METHOD_PUT = "PUT";
    String HTTP_METHOD_DELETE = "DELETE";

    // HTTP Parameters.
    String HTTP_PARAM_GRANT_TYPE_KEY = "grant_type";
    String HTTP_PARAM_GRANT_TYPE_VALUE_CLIENT_CREDENTIALS = "client_credentials";
    String HTTP_PARAM_GRANT_TYPE_VALUE_PASSWORD = "password";

    String HTTP_PARAM_EXPAND_KEY = "_expand";
    String HTTP_PARAM_EXPAND_VALUE_ALL = "all";
    String HTTP_PARAM_EXPAND_VALUE_NONE = "none";

    String HTTP_PARAM_INCLUDE_DELETED_KEY = "_includeDeleted";
    String HTTP_PARAM_LIMIT_KEY = "limit";
    String HTTP_PARAM_MODIFIED_BEFORE_KEY = "modifiedBefore";
    String HTTP_PARAM_MODIFIED_AFTER_KEY = "modifiedAfter";

    String HTTP_PARAM_TYPE_KEY = "type";
    String HTTP_PARAM_SUBTYPE_KEY = "subtype";
    String HTTP_PARAM_TIMESTAMP_BEFORE_KEY = "beforeTimestamp";
    String HTTP_PARAM_TIMESTAMP_AFTER_KEY = "afterTimestamp";
    String HTTP_PARAM_LATITUDE_KEY = "lat";
    String HTTP_PARAM_LONGITUDE_KEY = "long";

    String HTTP_PARAM_TAG_KEY = "tag";
    String HTTP_PARAM_TAG_S_KEY = "s";
    String HTTP_PARAM_COMMENTS_KEY = "comments";
    String HTTP_PARAM_LIKES_KEY = "likes";
    String HTTP_PARAM_USERS_KEY = "users";

    String HTTP_PARAM_EMAIL_KEY = "email";
    String HTTP_PARAM_CREATE_ACCOUNT_KEY = "createAccount";
    String HTTP_PARAM_PASSWORD_KEY = "password";

    String HTTP_PARAM_RECOVER_PASSWORD_KEY = "recoverPassword";

    String HTTP_PARAM_USER_ID_KEY = "userId";

    // MediaType's.
    MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    MediaType URL_ENCODED_X_WWW_FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * Implementations return a path relative to the API base, with any variable parts already
     * URL-encoded; some paths include a query string.
     */
    String getEncodedPath();

    String getHttpMethod();

    /**
     * Receives the app's current session. Implementations return a session of their own, this
     * argument, or null when the request must go out without one.
     */
    Session getSession(Session secureSession);

    Map<String, String> getHttpParameters();

    RequestBody getRequestBody();

    /**
     * Implementations read the stream as JSON and throw APIException for server error payloads and
     * for read or parse failures.
     */
    T parseResponse(InputStream responseStream) throws APIException;

    @NonNull
    public Bundle getUserInfo();
}
