package com.tellalio.android.argus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.utils.Log;

/**
 * An invisible step between the companion app and this one: it opens the install referrer the
 * companion app handed over as a deep link (when it is a link) and closes.
 */
public class HandleBridgeActivity extends Activity {

    private static final String LOG_TAG = "HandleBridgeActivity";
    private static final String EXTRA_REFERRER = "HandleBridgeActivity:referrer";

    public static void startWithReferrer(String referrer, Context context) {
        final Intent intent = new Intent(context, HandleBridgeActivity.class).putExtra(EXTRA_REFERRER, referrer);

        // A context other than an activity has no task to start into, so a new task is required.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String referrer = getIntent().getStringExtra(EXTRA_REFERRER);

        if (referrer != null) {
            // Decoded before parsing, so an encoded link such as "https%3A%2F%2F..." becomes a
            // full URI.
            final Uri uri = Uri.parse(Uri.decode(referrer));

            // Without a scheme the referrer is plain text, not a link.
            if (uri.getScheme() != null) {
                ParseDeepLinkActivity.launchDeepLinkActivity(this, uri);
            } else {
                Log.i(LOG_TAG, "Referrer \"" + referrer + "\" is no link");
            }
        }
        // Finishes whether or not a link was opened, so this invisible screen never stays.
        finish();
    }
}
