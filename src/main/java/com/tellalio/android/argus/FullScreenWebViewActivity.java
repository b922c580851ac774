/*
 * Opens a web address in a full-screen fragment in one of two ways: from any code through the
 * application context as a new task, or from an activity for a result. Both starters put the
 * address, the share flag and, for results only, the finish-on-JSON flag into extras. onCreate
 * reads them back and adds the fragment only on a fresh create. Back presses go to that fragment
 * before the activity handles them.
 */
package com.tellalio.android.argus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.tellalio.android.argus.fragments.FullScreenWebViewFragment;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * Shows a web page full screen (see FullScreenWebViewFragment). Started for a JSON result, it
 * ends with RESULT_OK and the page's JSON in the RAW_JSON extra once the page flow gives one.
 */
public class FullScreenWebViewActivity extends AppCompatActivity {

    /**
     * Same key as the fragment's, so callers can read the result extra through this class's name.
     */
    public static final String RAW_JSON = FullScreenWebViewFragment.RAW_JSON;

    /**
     * Extra keys written by the two starters and read in onCreate; protected so subclasses can use
     * them as well.
     */
    protected static final String ADDRESS_KEY = "ADDRESS_KEY";
    protected static final String ARGUMENT_SHARABLE_KEY = "ARGUMENT_SHARABLE_KEY";
    protected static final String FINISH_ON_JSON_KEY = "FINISH_ON_JSON_KEY";

    /**
     * The fragment is added under this tag so that onBackPressed can find it again.
     */
    private static final String FRAGMENT_TAG = "FullScreenWebViewActivity:content";

    public static void start(@NonNull Uri address, boolean hasShareOption) {
        final Context context = ApplicationContextProvider.getApplicationContext();
        // The application context has no task to start into, so FLAG_ACTIVITY_NEW_TASK is
        // required, and no result comes back from this path.
        final Intent intent = new Intent(context, FullScreenWebViewActivity.class)
                .putExtra(ADDRESS_KEY, address)
                .putExtra(ARGUMENT_SHARABLE_KEY, hasShareOption)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The result reaches the caller's onActivityResult under requestCode; only this starter sets
     * FINISH_ON_JSON_KEY.
     */
    public static void startForJsonResult(@NonNull Activity activity, int requestCode, @NonNull Uri address, boolean hasShareOption) {
        final Intent intent = new Intent(activity, FullScreenWebViewActivity.class)
                .putExtra(ADDRESS_KEY, address)
                .putExtra(ARGUMENT_SHARABLE_KEY, hasShareOption)
                .putExtra(FINISH_ON_JSON_KEY, true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment under its tag, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            final Uri address = intent.getParcelableExtra(ADDRESS_KEY);
            // Missing boolean extras default to false, so a start() launch never finishes on JSON.
            final Fragment fragment = creteContentFragment(address, intent.getBooleanExtra(FINISH_ON_JSON_KEY, false),
                    intent.getBooleanExtra(ARGUMENT_SHARABLE_KEY, false));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }

    /**
     * @param finishOnJson end the screen with the JSON of a page whose body is JSON.
     */
    protected FullScreenWebViewFragment creteContentFragment(Uri webPageAddress, boolean finishOnJson, boolean showShareButton) {
        // The argument order differs from this method's parameters: the share flag comes before
        // finishOnJson.
        return FullScreenWebViewFragment.newInstance(webPageAddress, showShareButton, finishOnJson, false);
    }

    @Override
    public void onBackPressed() {
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        // Falls back to the default behaviour (closing the screen) when there is no web fragment
        // or the fragment does not consume the press.
        if (!(fragment instanceof FullScreenWebViewFragment) || !((FullScreenWebViewFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
