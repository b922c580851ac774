package com.tellalio.android.argus.utils.picasso;

import android.content.Context;
import android.net.Uri;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Downloader;

import java.io.IOException;

import okhttp3.OkHttpClient;

/**
 * Picasso downloader over OkHttp 3: with the given client (e.g. the API's, so its headers and
 * settings apply), or with a client caching on disk in the app's cache directory.
 */
public class TellalioDownloader implements Downloader {

    private final OkHttp3Downloader mDownloader;

    /**
     * Requests go through this client, so its interceptors, headers and cache apply to images too.
     */
    public TellalioDownloader(OkHttpClient client) {
        mDownloader = new OkHttp3Downloader(client);
    }

    /**
     * OkHttp3Downloader builds its own client, with a disk cache in the app's cache directory.
     */
    public TellalioDownloader(Context context) {
        mDownloader = new OkHttp3Downloader(context);
    }

    @Override
    public Response load(Uri uri, int networkPolicy) throws IOException {
        return mDownloader.load(uri, networkPolicy);
    }

    @Override
    public void shutdown() {
        mDownloader.shutdown();
    }
}
