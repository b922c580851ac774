/*
 * Builds an ACTION_SEND intent for plain text, with an optional subject, message or link and image
 * stream, through chained setters that all modify one Intent.
 */
package com.tellalio.android.argus.utils;

import android.content.Intent;
import android.net.Uri;

public class ShareIntentBuilder {

    private final Intent mShareIntent;

    public ShareIntentBuilder() {
        mShareIntent = new Intent(Intent.ACTION_SEND);
        mShareIntent.setType("text/plain");
    }

    public ShareIntentBuilder setSubject(String subject) {
        mShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return this;
    }

    public ShareIntentBuilder setMessage(String text) {
        mShareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return this;
    }

    public ShareIntentBuilder setImageUri(Uri uri) {
        // Lets the receiving app read the content behind the shared image URI.
        mShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return this;
    }

    public ShareIntentBuilder setLinkUri(Uri uri) {
        // Uses the same EXTRA_TEXT key as setMessage, so whichever of the two is called last wins.
        mShareIntent.putExtra(Intent.EXTRA_TEXT, uri != null ? uri.toString() : null);
        return this;
    }

    public Intent build() {
        // Returns the same instance on each call, so later setter calls also change an intent
        // already returned.
        return mShareIntent;
    }
}
