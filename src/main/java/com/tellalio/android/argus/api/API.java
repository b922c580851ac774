package com.tellalio.android.argus.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.api.interceptors.GZIPRequestInterceptor;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.secret_settings.SecretSettingsPreferences;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.DeviceInformation;
import com.tellalio.android.argus.utils.FileUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * Class incapsulating global access to API.
 */
public class API {

    private static final long DEFAULT_TIMEOUT = 60;

    static final String RESPONSE_SOURCE_ANDROID = "X-Android-Response-Source";
    static final String RESPONSE_SOURCE_OKHTTP = "OkHttp-Response-Source";

    /** Http headers */
    private static final String HTTP_HEADER_AUTHENTICATION = "Authentication";
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    private static final String HTTP_HEADER_X_CLIENT_ID = "X-Client-ID";
    private static final String HTTP_HEADER_X_CLIENT_VERSION = "X-Client-Version";
    private static final String HTTP_HEADER_X_TIMEZONE = "X-Timezone";
    private static final String HTTP_HEADER_X_TIMEZONE_OFFSET = "X-Timezone-Offset";
    private static final String HTTP_HEADER_X_LOCAL_TIME = "X-Local-Time";
    private static final String HTTP_HEADER_X_DEVICE_UUID = "X-Device-UUID";
    private static final String HTTP_HEADER_X_DEVICE_MODEL = "X-Device-Model";
    private static final String HTTP_HEADER_X_DEVICE_HARDWARE = "X-Device-Hardware";
    private static final String HTTP_HEADER_X_DEVICE_NAME = "X-Device-Name";

    private static final String TAG = "API";

    private static final String HTTPS = "https";

    private static final ArrayList<String> INTERNAL_DOMAINS;

    private static final String LOG_TAG = "API";
    private static final String NETWORK_LOG_TAG = "NETWORK";

    /**
     * Singleton instance member variable
     */
    private static volatile API sInstance;

    /**
     * handler for asynchronous call responses.
     */
    private final Handler mMainThreadHandler;

    /**
     * Executor for asynchronously running tasks.
     * Used for asynchronous requests and by OkHttp's dispatcher.
     */
    public final ExecutorService mHTTPAsyncTasksExecutor;

    /**
     * Call count lock object.
     */
    private final Object mAPICallsCountLock = new Object();

    /**
     * Server URI for API.
     */
    private Uri mServerUri;

    /**
     * Device UUID (android id).
     */
    private String mDeviceUUID;

    /**
     * Formatter for the local time header.
     */
    private SimpleDateFormat mLocalTimeFormat =
            new SimpleDateFormat("HH:mm:ss", Locale.US);

    /**
     * OkHttp client. Threadsafe. Rebuilt when GZIP support is turned on or off.
     */
    private volatile OkHttpClient mClient;

    /**
     * Interceptor adding GZIP compression to requests.
     */
    private GZIPRequestInterceptor mGZIPRequestInterceptor = new GZIPRequestInterceptor();

    /**
     * Network logger writing to a file, or null.
     */
    private final Logger mLogger;

    /**
     * Stored request headers.
     */
    private final Headers mStandardHeaders;

    /**
     * Number of API calls.
     */
    private volatile int mAPICallsCount = 0;

    static {
        // Host suffixes that, over HTTPS only, also receive the common and session headers. A
        // leading "." or "-" keeps a bare look-alike such as "xfitapp.example" from matching.
        INTERNAL_DOMAINS = new ArrayList<>();
        INTERNAL_DOMAINS.add(".fitapp-com.example");
        INTERNAL_DOMAINS.add("-fitapp-com.example");
        INTERNAL_DOMAINS.add(".fitapp.example");
    }

    /**
     * Constructs an API object with properly initialized OkHttpClient.
     */
    private API() {

        // Setting up logger

        File loggerFile  = null;

        try {

            // The log path format is read reflectively, so builds whose BuildConfig lacks the
            // field still compile. A missing field is swallowed by the outer catch, and file
            // logging is then disabled.
            final Field networkLogFilePathFormatField = BuildConfig.class.getDeclaredField(
                    "NETWORK_LOG_FILE_PATH_FORMAT");

            String networkLogFilePathFormat = (String) networkLogFilePathFormatField.get(null);

            if (networkLogFilePathFormat != null &&
                    (networkLogFilePathFormat = FileUtils.createExternalStorageFilePath(networkLogFilePathFormat)) != null) {

                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

                // The format takes a timestamp string and a nanoTime value, so each process start
                // writes to its own file.
                loggerFile = new File(String.format(
                        Locale.US,
                        networkLogFilePathFormat,
                        dateFormat.format(new Date()),
                        System.nanoTime()));

                try {

                    loggerFile.getParentFile().mkdirs();

                } catch (final Throwable t) {

                    Log.e(LOG_TAG, "Could not make log file folder!", t);
                }
            }

        } catch (final Throwable ignored) {

        }

        Logger httpLogger = null;

        if (loggerFile != null) {

            Logger logger = Logger.getLogger("com.tellalio.android.argus.api");

            try {

                // This keeps network log records out of the console handlers, so they go only to
                // the file.
                logger.setUseParentHandlers(false);

                try {

                    loggerFile.getParentFile().mkdirs();

                } catch (final Throwable ignored) {

                }

                // The file is opened in append mode. If opening fails, mLogger stays null, and
                // request and response lines go to logcat at verbose level instead.
                final FileHandler fileHandler = new FileHandler(loggerFile.getAbsolutePath(), true);

                fileHandler.setFormatter(new SimpleFormatter());

                logger.addHandler(fileHandler);

            } catch (final Throwable t) {

                // A null logger is the signal used across this class: logcat fallback for the
                // headers, and no body logging at all.
                logger = null;

                Log.e(LOG_TAG, "Could not create logger!", t);
            }

            httpLogger = logger;
        }

        mLogger = httpLogger;

        // Application context.
        final Context context = ApplicationContextProvider.getApplicationContext();

        // setting up HTTP standard overall parameters.
        final OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        final List<Protocol> protocols = new ArrayList<>();

        protocols.add(Protocol.SPDY_3);
        protocols.add(Protocol.HTTP_2);
        protocols.add(Protocol.HTTP_1_1);

        builder.protocols(protocols);

        builder.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);

        // A failed connection attempt is retried transparently. A non-idempotent request may
        // therefore reach the server twice.
        builder.retryOnConnectionFailure(true);

        // Storing device UUID.
        mDeviceUUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Retrieving the package info.
        PackageInfo packageInfo = null;

        try {

            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);

        } catch (final Throwable t) {

            Log.e(LOG_TAG, "Could not extract version from package name!", t);
        }

        // constructing common headers

        final DeviceInformation deviceInformation = DeviceInformation.getInstance();
        final Headers.Builder headersBuilder = new Headers.Builder();

        addHeader(headersBuilder, HTTP_HEADER_X_CLIENT_ID, "com.tellalio.android.argus");
        addHeader(headersBuilder, HTTP_HEADER_X_DEVICE_UUID, mDeviceUUID);
        addHeader(headersBuilder, HTTP_HEADER_X_CLIENT_VERSION, packageInfo != null &&
                packageInfo.versionName != null ? packageInfo.versionName : "");
        addHeader(headersBuilder, HTTP_HEADER_X_DEVICE_MODEL, deviceInformation.getDeviceModel());
        addHeader(headersBuilder, HTTP_HEADER_X_DEVICE_HARDWARE, deviceInformation.getDeviceHardware());
        addHeader(headersBuilder, HTTP_HEADER_X_DEVICE_NAME, deviceInformation.getDeviceName());

        mStandardHeaders = headersBuilder.build();

        // creating a handler on the main thread
        mMainThreadHandler = new Handler(Looper.getMainLooper());

        // creating executor for miscellaneous asynchronous tasks

        mHTTPAsyncTasksExecutor = new ThreadExecutor();

        // OkHttp's asynchronous calls share the same executor as asyncCallRequest. It allows at
        // most 6 concurrent requests per host, which is below OkHttp's default of 5 requests plus
        // one.
        final Dispatcher dispatcher = new Dispatcher(mHTTPAsyncTasksExecutor);

        dispatcher.setMaxRequestsPerHost(6);

        builder.dispatcher(dispatcher);

        // This keeps up to 10 idle connections, but for only 5 seconds, so idle sockets are
        // released quickly.
        final ConnectionPool connectionPool = new ConnectionPool(
                10,
                5L,
                TimeUnit.SECONDS);

        builder.connectionPool(connectionPool);

        // Setting up common pre-interceptor
        // which adds the common headers, and the session headers if the request url requires them.
        builder.addInterceptor(chain -> {
            final Request originalRequest = chain.request();

            Request.Builder requestBuilder = originalRequest.newBuilder();
            final Uri uri = Uri.parse(originalRequest.url().toString());

            // Every request made through this client, including ones built by other code with
            // getClient(), passes through here. Any headers it already carried are replaced by the
            // standard set.
            if (areHeadersRequired(uri)) {

                // The session is read once per request, so a token change takes effect on the next
                // call; a session the request was given (tagged by callRequest) goes out instead.
                final Session givenSession = originalRequest.tag(Session.class);
                requestBuilder = createCommonRequestBuilder(givenSession != null ? givenSession : SessionController.getDefaultSession(), requestBuilder);

            } else {

                requestBuilder = createCommonRequestBuilder(requestBuilder);
            }

            final Request request = requestBuilder.build();

            return chain.proceed(request);
        });

        // Setting up interceptor which add GZIP compression to the request.
        builder.addInterceptor(mGZIPRequestInterceptor);

        // building the client.
        mClient = builder.build();

        // GZIP support as the secret settings have it.
        setServerGZIPContentEnabled(SecretSettingsPreferences.getInstance(context).isServerGZIPContentEnabled());
    }

    /**
     * get instance using thread-safe singleton pattern.
     *
     * @return API instance.
     */
    public static API getInstance() {

        // Double-checked locking. The volatile field makes the fully constructed instance visible
        // to other threads.
        if (sInstance == null) {

            synchronized (API.class) {

                if (sInstance == null) {

                    sInstance = new API();
                }
            }
        }

        return sInstance;
    }


    /**
     * Checks whether URI protocol and hostname are supported by API.
     *
     * @param uri
     *      URI to check.
     *
     * @return true if URI is supported by the API.
     */
    public boolean areHeadersRequired(final Uri uri) {

        final String scheme = uri.getScheme();
        final String authority = uri.getAuthority();

        final Uri serverUri = getServerUri();

        // The request goes to a host other than the configured server when the server URI or its
        // parts are missing, or when the scheme or authority differ, compared case-insensitively.
        // Such hosts get session headers only if they are HTTPS and match a listed domain suffix.
        if (serverUri == null || serverUri.getScheme() == null || serverUri.getAuthority() == null ||
                !serverUri.getScheme().equalsIgnoreCase(scheme) ||
                !serverUri.getAuthority().equalsIgnoreCase(authority)) {

            if (HTTPS.equalsIgnoreCase(scheme) && !TextUtils.isEmpty(authority)) {

                final String lower = authority.toLowerCase();

                for (final String allowedServerAddress : INTERNAL_DOMAINS) {

                    // This is a plain suffix match on the lower-cased authority, so it includes
                    // any port. "api.fitapp.example" matches, but "api.fitapp.example:8443" does
                    // not.
                    if (lower.endsWith(allowedServerAddress)) {

                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }


    private static String trimTrailingZeros(final String number) {
        if ( ! number.contains(".")) {

            return number;
        }
        // Strips trailing zeros and then a dangling decimal point, so "5.500000" becomes "5.5" and
        // "3.000000" becomes "3". Inputs without a point return unchanged, so zeros in a whole
        // number such as "100" are never touched.
        return number.replaceAll("\\.?0*$", "");
    }

    /**
     * Returns picture URL for the given user.
     *
     * @param userID
     *              User id.
     *
     * @param size
     *              size for the request, or a non-positive number to leave it out.
     *
     * @return URL of the picture for the given user.
     */
    public static final Uri getUserProfilePictureUrl(final String userID, final int size) {

        final Context context = ApplicationContextProvider.getApplicationContext();
        final SecretSettingsPreferences preferences = SecretSettingsPreferences.getInstance(context);
        
        final Uri.Builder uriBuilder = preferences.getServerUri().buildUpon();
        
        try {

            // Uses the server URI stored in preferences, which may differ from mServerUri. The
            // user id is path-encoded by appendPath.
            uriBuilder.appendEncodedPath("v2/users")
                    .appendPath(userID)
                    .appendPath("picture");

            // A zero or negative size leaves the query parameter out.
            if (size > 0) {

                uriBuilder.appendQueryParameter("size", String.valueOf(size));
            }

        } catch (final Throwable t) {

            Log.e(TAG, "Could not encode user id", t);
        }

        return uriBuilder.build();
    }

    /**
     * Build short string description of headers.
     *
     * @param stringBuilder
     *              StringBuilder to put headers info.
     *
     * @param headers
     *              headers to iterate.
     */
    private static void appendHeaders(final StringBuilder stringBuilder,
                                      final Headers headers) {

        stringBuilder.append("H{");

        final int count = headers != null ? headers.size() : 0;

        if (count > 0) {

            for (int i = 0; i < count; ++i) {

                stringBuilder.append(headers.name(i)).append('=').append(headers.value(i)).append(';');
            }
        }

        stringBuilder.append('}');
    }

    /**
     * Write request. If request contains binary body it returns false.
     *
     * @param logger
     *              logger instance.
     *
     * @param requestNumber
     *              number assigned to the request.
     *
     * @param request
     *              request to write.
     *
     * @return false if argument combination does not allow operation to be
     *              completed.
     */
    private static boolean APIRequest(final Logger logger,
                                      final int requestNumber,
                                      final Request request) {

        // level 2 is the verbose level
        if (!Log.isLevelLoggable((byte) 2) || request == null) {

            return false;
        }

        final StringBuilder buffer = new StringBuilder();

        buffer.append('[').append(request.method()).append(']');
        buffer.append(' ').append(request.url().toString()).append(' ');

        final RequestBody requestBody = request.body();
        boolean isText = false;

        if (requestBody != null) {

            long contentLength;

            try {

                contentLength = requestBody.contentLength();

            } catch (final Throwable ignored) {

                contentLength = -1;
            }

            final MediaType mediaType = requestBody.contentType();

            if (mediaType != null) {

                buffer.append(" B[").append(mediaType.type()).append('/').append(mediaType.subtype()).append("](")
                        .append(contentLength).append(')');

                if ("text".equals(mediaType.type()) ||
                        ("application".equals(mediaType.type()) &&
                                ("json".equals(mediaType.subtype()) ||
                                        "xml".equals(mediaType.subtype()) ||
                                        "x-www-form-urlencoded".equals(mediaType.subtype())))) {

                    isText = true;
                }
            }
        }

        // The prefix is the request number as 8 upper-case hex digits, so 26 becomes
        // "[0000001A](->): ".
        final String stringResult = String.format(
                Locale.US,
                "[%08X](->): ",
                requestNumber)
                + buffer.toString();

        if (logger != null) {

            logger.log(Level.INFO, stringResult);

        } else {

            Log.v(NETWORK_LOG_TAG, stringResult);
        }

        return isText;
    }

    /**
     * Writes request body.
     *
     * @param logger
     *              logger instance.
     *
     * @param requestNumber
     *              number assigned to the request.
     *
     * @param request
     *              request to write.
     *
     * @return false if argument combination does not allow operation to be
     *              completed.
     */
    private static boolean APIRequestBody(final Logger logger,
                                          final int requestNumber,
                                          final Request request) {

        // Body logging happens only to the file logger. It never falls back to logcat.
        if (logger == null || request == null) {

            return false;
        }

        final StringBuilder buffer = new StringBuilder();
        final RequestBody requestBody = request.body();

        if (requestBody != null) {

            final MediaType mediaType = requestBody.contentType();
            Buffer readerBuffer = null;
            ByteArrayOutputStream writeBuffer = null;

            try {
                readerBuffer = new Buffer();
                // The body is serialized into a separate buffer. A body that can be written only
                // once would be used up by this.
                requestBody.writeTo(readerBuffer);
                writeBuffer = new ByteArrayOutputStream((int) readerBuffer.size());
                readerBuffer.writeTo(writeBuffer);
                // Uses the charset from the media type when one is given, otherwise the platform
                // default.
                buffer.append(mediaType.charset() != null ? writeBuffer.toString(mediaType.charset().name()) :
                        writeBuffer.toString());
            } catch (final Throwable t) {
                Log.e(LOG_TAG, "Exception in networking", t);
            } finally {
                try {
                    if (readerBuffer != null) {
                        readerBuffer.close();
                    }
                } finally {
                    try {
                        if (writeBuffer != null) {
                            writeBuffer.close();
                        }
                    } catch (final IOException ignored) {
                    }
                }
            }
        }

        final String stringResult = String.format(
                Locale.US,
                "[%08X](->)[BODY]\n",
                requestNumber)
                + buffer.toString();

        logger.log(Level.INFO, stringResult);

        return false;
    }

    /**
     * Write response. If response contains binary body it returns false.
     *
     * @param logger
     *              logger instance.
     * @param requestNumber
     *              number assigned to the response.
     * @param response
     *              response to write.
     *
     * @return false if response has binary content.
     */
    private static boolean APIResponse(final Logger logger,
                                       final int requestNumber,
                                       final Response response) {
        // level 2 is the verbose level
        if (!Log.isLevelLoggable((byte) 2) || response == null) {

            return false;
        }

        final StringBuilder buffer = new StringBuilder();

        // The status code is zero-padded to three digits, for example "[200]".
        buffer.append('[').append(
                String.format(Locale.US, "%03d", response.code())).append(']');
        buffer.append(' ').append(response.message()).append(' ');

        final ResponseBody responseBody = response.body();

        boolean isText = false;
        MediaType mediaType;

        if (responseBody != null && (mediaType = responseBody.contentType()) != null) {

            long contentLength;

            try {

                contentLength = responseBody.contentLength();

            } catch (final Throwable ignored) {

                contentLength = -1;
            }

            buffer.append(" B[").append(mediaType.type()).append('/').append(mediaType.subtype()).append("](")
                    .append(contentLength).append(')');

            if ("text".equals(mediaType.type()) ||
                    ("application".equals(mediaType.type()) &&
                            ("json".equals(mediaType.subtype()) ||
                                    "xml".equals(mediaType.subtype()) ||
                                    "x-www-form-urlencoded".equals(mediaType.subtype())))) {

                isText = true;
            }
        }

        final String stringResult = String.format(Locale.US, "[%08X](<-): ", requestNumber)
                + buffer.toString();

        if (logger != null) {

            logger.log(Level.INFO, stringResult);

        } else {

            Log.v(NETWORK_LOG_TAG, stringResult);
        }

        return isText;
    }

    /**
     * Writes response body.
     *
     * @param logger
     *              logger instance.
     *
     * @param requestNumber
     *              number assigned to the response.
     *
     * @param response
     *              response to write.
     *
     * @return always false.
     */
    private static boolean APIResponseBody(final Logger logger,
                                           final int requestNumber,
                                           final Response response,
                                           final byte[] body) {

        if (logger == null || response == null) {

            return false;
        }

        final StringBuilder buffer = new StringBuilder();

        final ResponseBody responseBody = response.body();

        MediaType mediaType;

        if (responseBody != null && (mediaType = responseBody.contentType()) != null) {

            try {

                // Decodes the already-read bytes rather than the live body, so the stream meant
                // for parsing stays untouched.
                buffer.append(mediaType.charset() != null ? new String(body, mediaType.charset()) : new String(body));

            } catch (final Throwable ignored) {

            }
        }

        final String stringResult = String.format(Locale.US, "[%08X](<-)[BODY]\n", requestNumber)
                + buffer.toString();

        logger.log(Level.INFO, stringResult);

        return false;
    }

    /**
     * Adds a header with encoded value to the headers builder.
     *
     * @param headersBuilder
     *      headers builder.
     *
     * @param name
     *      header name.
     *
     * @param value
     *      header value, will be encoded in UTF-8.
     */
    public static void addHeader(final Headers.Builder headersBuilder,
                                 final String name,
                                 final String value) {

        try {

            // Every standard header value is URL-encoded as UTF-8, so non-ASCII device names
            // survive OkHttp's header character checks. The server must decode them, because a
            // space arrives as "+".
            headersBuilder.add(name, URLEncoder.encode(value, "UTF-8"));

        } catch (final UnsupportedEncodingException e) {

            e.printStackTrace();

            // The header is still added, with an empty value, so the set of header names stays the
            // same.
            headersBuilder.add(name, "");
        }
    }

    /**
     * Creates new request builder containing standard headers.
     *
     * @return new request builder.
     */
    public Request.Builder createCommonRequestBuilder() {

        final Request.Builder requestBuilder = new Request.Builder();

        return createCommonRequestBuilder(requestBuilder);
    }

    /**
     * Creates new request builder containing standard headers.
     *
     * @return new request builder.
     */
    public Request.Builder createCommonRequestBuilder(final Request.Builder requestBuilder) {

        // headers() replaces every header already on the builder, so any headers set before this
        // call are lost. The time headers below are added afresh on each request because they
        // change over time.
        requestBuilder.headers(mStandardHeaders);

        final Calendar nowCalendar = GregorianCalendar.getInstance(Locale.getDefault());
        final Date now = nowCalendar.getTime();

        requestBuilder.addHeader(HTTP_HEADER_X_TIMEZONE, nowCalendar.getTimeZone().getID());
        // This SimpleDateFormat instance is shared and is not thread-safe. It is called from the
        // interceptor on every request, including those running on different threads at the same
        // time.
        requestBuilder.addHeader(HTTP_HEADER_X_LOCAL_TIME, mLocalTimeFormat.format(now));

        // Offset in hours as a double, including daylight saving at the current instant. For
        // example, 19800000 ms becomes 5.5 and -12600000 ms becomes -3.5.
        final double localOffsetHours = nowCalendar.getTimeZone().getOffset(now.getTime()) /
                (1000.0 * 60 * 60);

        final long localOffsetHoursLong = (long) localOffsetHours;

        // Whole-hour zones are sent without a fraction, such as "2" or "-5". Half- and
        // quarter-hour zones fall through to the %f branch, where 5.75 formats as "5.750000" and
        // is trimmed to "5.75".
        if (localOffsetHoursLong == localOffsetHours) {

            requestBuilder.addHeader(HTTP_HEADER_X_TIMEZONE_OFFSET,
                    String.format(Locale.US, "%d", localOffsetHoursLong));

        } else {

            requestBuilder.addHeader(HTTP_HEADER_X_TIMEZONE_OFFSET,
                    trimTrailingZeros(String.format(Locale.US, "%f", localOffsetHours)));
        }

        return requestBuilder;
    }

    /**
     * Creates authorized request builder.
     *
     * @param session current session.
     *
     * @return new request builder.
     */
    @SuppressWarnings("unused")
    public Request.Builder createCommonRequestBuilder(final Session session,
                                                      final Request.Builder requestBuilder) {

        final Request.Builder commonRequestBuilder = createCommonRequestBuilder(
                requestBuilder);

        addRequestHeaders(commonRequestBuilder, session);

        return commonRequestBuilder;
    }


    /**
     * Creates authorized request builder.
     *
     * @param session current session.
     * @return new request builder.
     */
    @SuppressWarnings("unused")
    public Request.Builder createCommonRequestBuilder(final Session session) {

        final Request.Builder requestBuilder = createCommonRequestBuilder();

        return createCommonRequestBuilder(session, requestBuilder);
    }

    public void addRequestHeaders(final Request.Builder requestBuilder, final Session session) {

        if (session != null) {

            // The same OAuth token is sent under both header names. With no session, the request
            // goes out without either header.
            requestBuilder.addHeader(HTTP_HEADER_AUTHENTICATION, String.format(Locale.US, "OAuth %s", session.getAccessToken()));
            requestBuilder.addHeader(HTTP_HEADER_AUTHORIZATION, String.format(Locale.US, "OAuth %s", session.getAccessToken()));
        }
    }

    //region synchronous call

    /**
     * Gets current device UUID.
     *
     * @return device UUID.
     */
    public @NonNull
    String getDeviceUUID() {

        return mDeviceUUID;
    }

    /**
     * Execute synchronous API request.
     *
     * @param request
     *      request.
     *
     * @return a result of type <code>T</code> specific for tne endpoint.
     *
     * @throws APIException
     */
    @SuppressWarnings("unused")
    public <T> T callRequest(@NonNull final APIRequest<T> request) throws APIException {

        return callRequest(null, request);
    }

    /**
     * Execute synchronous API request.
     *
     * @param request
     *      request.
     *
     * @return a result of type <code>T</code> specific for tne endpoint.
     *
     * @throws APIException
     */
    public <T> T callRequest(final Uri serverUri, @NonNull final APIRequest<T> request) throws APIException {

        final int requestNumber;

        // Hands each call a distinct, increasing number used to tie request and response log lines
        // together. After 2^31 calls the counter wraps to negative values.
        synchronized (mAPICallsCountLock) {

            requestNumber = mAPICallsCount;
            ++mAPICallsCount;
        }

        Throwable throwable = null;
        T result = null;
        InputStream responseStream = null;

        try {

            Request.Builder requestBuilder = new Request.Builder();

            final Uri requestUri = serverUri != null ? serverUri : getServerUri();

            if (areHeadersRequired(requestUri)) {

                requestBuilder = createCommonRequestBuilder(SessionController.getDefaultSession(), requestBuilder);

            } else {

                requestBuilder = createCommonRequestBuilder(requestBuilder);
            }

            final Uri.Builder urlBuilder = requestUri.buildUpon();

            // processing the call
            urlBuilder.appendEncodedPath(request.getEncodedPath());

            final String method = request.getHttpMethod();

            // parameters go to a form body for POST, PUT and DELETE without a body, else onto the URL.
            final Map<String, String> params = request.getHttpParameters();

            okhttp3.RequestBody okHttpRequestBody = request.getRequestBody();

            // For POST, PUT or DELETE with no explicit body, the parameters become a form body. A
            // POST or PUT with no parameters still gets an empty JSON object, because OkHttp
            // rejects those methods without a body. For any other method, or when a body is given,
            // the parameters go into the query string instead.
            if (okHttpRequestBody == null &&
                    ("POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method))) {

                if (params != null && params.size() > 0) {

                    final FormBody.Builder formEncodingBuilder = new FormBody.Builder();

                    for (final Map.Entry<String, String> entry: params.entrySet()) {

                        formEncodingBuilder.add(entry.getKey(), entry.getValue());
                    }

                    okHttpRequestBody = formEncodingBuilder.build();

                } else if ("POST".equals(method) || "PUT".equals(method)) {

                    okHttpRequestBody = RequestBody.create(APIRequest.JSON_MEDIA_TYPE, "{}");
                }

            } else if (params != null) {

                for (final Map.Entry<String, String> entry: params.entrySet()) {

                    urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }

            final String uriRequestString = urlBuilder.build().toString();

            requestBuilder = requestBuilder.url(uriRequestString);

            final Request requestInfo = requestBuilder.method(method, okHttpRequestBody)
                    .tag(Session.class, request.getSession(null)).build();

            // logging the request if needed.
            APIRequest(mLogger, requestNumber, requestInfo);

            final Response responseInfo = mClient.newCall(requestInfo).execute();

            APIResponse(mLogger, requestNumber, responseInfo);

            final ResponseBody body = responseInfo.body();

            responseStream = body.byteStream();

            // Only 200 through 206 count as success. Every other status, including 3xx that was
            // not followed and 204, becomes an APIServerException carrying the code and message.
            if (isHTTPStatusCodePositive(responseInfo.code())) {
                try {

                    // The parser reads the raw byte stream. The stream is closed in the inner
                    // finally block and closed again in the outer one, which is harmless.
                    result = request.parseResponse(responseStream);

                } finally {

                    try {

                        responseStream.close();

                    } catch (Throwable ignored) {

                    }
                }

            } else {
                printErrorLogAndClosStream(responseStream);
                Log.w(TAG, "Response code: " + responseInfo.code() + " response message: " + responseInfo.message());
                throwable = new APIServerException(responseInfo.code(), responseInfo.message());
            }

        } catch (final APIException e) {

            Log.w(TAG, "Error while executing callRequest method!", e);

            throwable = e;

        } catch (final Throwable t) {

            Log.w(TAG, "Error while executing callRequest method!", t);

            throwable = new APIException(t);

        } finally {

            try {

                if (responseStream != null) {

                    responseStream.close();
                }

            } catch (final Throwable ignored) {

            }
        }

        if (throwable != null) {

            // Callers only ever see APIException or a subclass. Any other throwable is wrapped.
            throw throwable instanceof APIException ? (APIException) throwable :
                    new APIException(throwable);
        }

        return result;
    }


    private void printErrorLogAndClosStream(final InputStream inputStream) {

        BufferedReader reader = null;

        try {

            try {

                if (inputStream != null) {

                    inputStream.close();
                }

            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

        } catch (Throwable ignored) {

        }
    }

    /**
     * Gets the OkHttp client for the API.
     *
     * @return OkHttp client for the API.
     */
    public OkHttpClient getClient() {

        return mClient;
    }

    private boolean isHTTPStatusCodePositive(final int statusCode) {
        // Accepts 200 through 206 inclusive.
        return statusCode >= 200 && statusCode <= 206;
    }

    //endregion

    //region asynchronous calls

    /**
     * Asynchronous API request.
     *
     * @param request
     *      request.
     *
     * @param onAPIAsyncResponse
     *      on success callback.
     */
    @SuppressWarnings("unused")
    public <T> void asyncCallRequest(@NonNull final APIRequest<T> request,
                                     @NonNull final OnAPIAsyncResponse<T> onAPIAsyncResponse) {

        asyncCallRequest(null, request, onAPIAsyncResponse, mMainThreadHandler);
    }

    /**
     * Asynchronous API request.
     *
     * @param request
     *      request.
     *
     * @param onAPIAsyncResponse
     *      on success callback.
     *
     * @param handler
     *      handler to run the callback in.
     */
    @SuppressWarnings("unused")
    public <T> void asyncCallRequest(@NonNull final APIRequest<T> request,
                                     @NonNull final OnAPIAsyncResponse<T> onAPIAsyncResponse,
                                     final Handler handler) {

        asyncCallRequest(null, request, onAPIAsyncResponse, handler);
    }

    /**
     * Asynchronous API request.
     *
     * @param serverUri
     *      optional server URI, null to use default server URI.
     *
     * @param request
     *      request.
     *
     * @param onAPIAsyncResponse
     *      on success callback.
     */
    public <T> void asyncCallRequest(final Uri serverUri,
                                     @NonNull final APIRequest<T> request,
                                     @NonNull final OnAPIAsyncResponse<T> onAPIAsyncResponse) {

        asyncCallRequest(serverUri, request, onAPIAsyncResponse, mMainThreadHandler);
    }

    /**
     * Asynchronous API request.
     *
     * @param serverUri
     *      optional server URI, null to use default server URI.
     *
     * @param request
     *      request.
     *
     * @param onAPIAsyncResponse
     *      on success callback.
     *
     * @param handler
     *      handler to run the callback in.
     */
    public <T> void asyncCallRequest(final Uri serverUri,
                                     @NonNull final APIRequest<T> request,
                                     @NonNull final OnAPIAsyncResponse<T> onAPIAsyncResponse,
                                     final Handler handler) {

        // A null handler falls back to the main thread, so callbacks by default may touch the UI.
        final Handler h = handler != null ? handler : mMainThreadHandler;

        AsyncHandlerRunner<T> handlerRunner = new AsyncHandlerRunner<>(
                serverUri,
                request,
                onAPIAsyncResponse,
                h);
        mHTTPAsyncTasksExecutor.execute(handlerRunner);
    }

    //endregion

    //region semi-private and utility

    /**
     * Allow users of the API to reassign the global server URI.
     *
     * @param uri
     *      URI to set as an API default server URI.
     */
    public void setServerUri(final Uri uri) {

        // This takes effect for later requests, both in URL building and in the host check inside
        // the interceptor.
        mServerUri = uri;
    }

    /**
     * get default server URI for API: the one set with setServerUri, else the server setting of
     * SecretSettingsPreferences (BuildConfig.API_SERVER unless changed).
     *
     * @return default server URI for API.
     */
    public Uri getServerUri() {

        return mServerUri != null ? mServerUri : SecretSettingsPreferences.getInstance(ApplicationContextProvider.getApplicationContext()).getServerUri();
    }

    /**
     * Checks if GZIP support is enabled in the client.
     *
     * @return true if gzip support is enabled in the client.
     */
    public boolean isServerGZIPContentEnabled() {

        return mClient.interceptors().contains(mGZIPRequestInterceptor);
    }

    /**
     * Sets if GZIP support is enabled.
     *
     * @param enableGZIP
     *      enable GZIP or not.
     */
    public synchronized void setServerGZIPContentEnabled(final boolean enableGZIP) {

        if (enableGZIP != isServerGZIPContentEnabled()) {

            // An OkHttp 3 client's interceptors can't be changed, so the client is rebuilt (sharing
            // its connection pool) with or without the interceptor.
            final OkHttpClient.Builder builder = mClient.newBuilder();

            if (enableGZIP) {

                builder.addInterceptor(mGZIPRequestInterceptor);

            } else {

                builder.interceptors().remove(mGZIPRequestInterceptor);
            }

            mClient = builder.build();
        }
    }

    //endregion

    //region inner classes

    /**
     * Async callbacks for API v2 requests.
     * @param <T>
     *     the endpoint-specific result type.
     */
    public interface OnAPIAsyncResponse<T> {

        void onAPIRequestSuccess(final APIRequest<T> request,
                                 final T result);
        void onAPIRequestFailure(final APIRequest<T> request,
                                 final APIException exception);

    }

    public interface OnAPIAsyncResponseWeak<T> extends OnAPIAsyncResponse<T> {

    }

    /**
     * Handles async calls in the handler.
     * @param <T>
     *     endpoint-specific result type.
     */
    static class AsyncHandlerRunner<T> implements Runnable {

        private APIRequest<T> mRequest;
        private OnAPIAsyncResponse<T> mCallback;
        private Handler mHandler;
        private Uri mServerUri;

        AsyncHandlerRunner(final Uri serverUri,
                           @NonNull final APIRequest<T> request,
                           @NonNull final OnAPIAsyncResponse<T> onAPIAsyncResponse,
                           @NonNull final Handler handler) {

            mServerUri = serverUri;
            mRequest = request;
            // The callback may be replaced by a wrapper, depending on its type. See
            // OnAsyncCallResponseWrapper.
            mCallback = OnAsyncCallResponseWrapper.wrapIfNeeded(onAPIAsyncResponse);
            mHandler = handler;
        }

        @Override
        public void run() {

            try {

                // This runs on the executor thread and goes through the shared singleton. Only the
                // callback is posted to the handler.
                final T result = API.getInstance().callRequest(mServerUri, mRequest);

                mHandler.post(() -> mCallback.onAPIRequestSuccess(mRequest, result));

            } catch (final Throwable t) {

                APIException exception;

                if (t instanceof APIException) {

                    exception = (APIException) t;

                } else {

                    exception = new APIException(t);
                }

                // Exactly one of success or failure is posted per request. A request that returns
                // null still counts as success.
                mHandler.post(() -> mCallback.onAPIRequestFailure(mRequest, exception));
            }
        }
    }

    /**
     * Logging wrapper for input stream.
     */
    private static class LoggingInputStream extends InputStream {

        private InputStream mWrappedInputStream;
        private ByteArrayOutputStream mOutputStream;

        public LoggingInputStream(final InputStream wrappedInputStream) {

            mWrappedInputStream = wrappedInputStream;
            mOutputStream = new ByteArrayOutputStream(2048);
        }

        @Override
        public int available() throws IOException {

            return mWrappedInputStream.available();
        }

        @Override
        public void close() throws IOException {

            mWrappedInputStream.close();
            mOutputStream.close();
        }

        @Override
        public void mark(final int readLimit) {

            mWrappedInputStream.mark(readLimit);
        }

        @Override
        public boolean markSupported() {

            return mWrappedInputStream.markSupported();
        }

        @Override
        public int read() throws IOException {

            final int intByte = mWrappedInputStream.read();

            // Only real bytes (0 to 255) are copied. End of stream (-1) is passed through without
            // being recorded.
            if (intByte >= 0 && intByte <= 0xff) {

                mOutputStream.write(intByte);
            }

            return intByte;
        }

        @Override
        public int read(final byte[] inBytes) throws IOException {

            final int length = mWrappedInputStream.read(inBytes);

            if (length > 0) {

                mOutputStream.write(inBytes, 0, length);
            }

            return length;
        }

        @Override
        public int read(final byte[] inBytes, int off, int len) throws IOException {

            final int length = mWrappedInputStream.read(inBytes, off, len);

            if (length > 0) {

                mOutputStream.write(inBytes, off, length);
            }

            return length;
        }

        @Override
        public synchronized void reset() throws IOException {

            mWrappedInputStream.reset();
            // Clears the copied bytes when the wrapped stream rewinds, so re-read data is not
            // recorded twice.
            mOutputStream.reset();
        }

        @Override
        public long skip(long byteCount) throws IOException {

            throw new UnsupportedOperationException();
        }

        public ByteArrayOutputStream getLoggingOutputStream() {

            return mOutputStream;
        }
    }

    //endregion
}
