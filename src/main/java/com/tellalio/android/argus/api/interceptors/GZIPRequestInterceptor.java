/*
 * OkHttp interceptor that wraps each outgoing request body in a gzip stream before passing the
 * request down the chain.
 */
package com.tellalio.android.argus.api.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Compresses request bodies with GZIP and marks them with "Content-Encoding: gzip".
 */
public class GZIPRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request originalRequest = chain.request();

        // Requests with no body, or with any Content-Encoding already set, go on unchanged so
        // nothing is compressed twice.
        if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }

        final Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), gzip(originalRequest.body()))
                .build();

        return chain.proceed(compressedRequest);
    }

    private static RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            // Returning -1 makes OkHttp send the body with chunked encoding instead of a
            // Content-Length header.
            @Override
            public long contentLength() {
                // unknown once compressed
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing writes the gzip trailer; without it the server would receive an
                // incomplete stream.
                gzipSink.close();
            }
        };
    }
}
