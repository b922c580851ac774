/*
 * Picks a fragment for a web address by looking for fixed words anywhere in the URL string. Its
 * static start methods launch this activity from the application context, passing the address and
 * share flag as extras.
 */
package com.tellalio.android.argus.webintegration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.fragments.FullScreenWebViewFragment;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.webintegration.blog.BlogFullScreenFragment;
import com.tellalio.android.argus.webintegration.challenges.ChallengesFullScreenFragment;
import com.tellalio.android.argus.webintegration.groups.GroupsFullScreenFragment;

public class CustomFragmentFullscreenWebViewActivity extends FullScreenWebViewActivity {

    private static final String TAG = "CustomFragmentFullscreenWebViewActivity";
    private static final CharSequence GROUPS = "groups";
    private static final CharSequence CHALLENGES = "challenges";
    private static final CharSequence CHALLENGE = "challenge";
    private static final CharSequence ARTICLES = "articles";

    @Override
    protected FullScreenWebViewFragment creteContentFragment(Uri webPageAddress,
                                                             boolean backArtwork, boolean showShareButton) {

        FullScreenWebViewFragment fullScreenWebViewFragment;

        String address = webPageAddress.toString();
        // The checks run in order over the whole URL text, host and query included, so an address
        // containing both "groups" and "challenges" gets the groups fragment. Any URL containing
        // "challenges" also contains "challenge", so that second test alone decides the branch;
        // "/challenge/12" matches too.
        if (webPageAddress.toString().contains(GROUPS)) {
            // The share flag is passed before backArtwork, the reverse of this method's parameter
            // order.
            fullScreenWebViewFragment = GroupsFullScreenFragment.newInstance(webPageAddress, showShareButton, backArtwork);
        } else if (address.contains(CHALLENGES) || address.contains(CHALLENGE)) {
            fullScreenWebViewFragment = ChallengesFullScreenFragment.newInstance(webPageAddress, showShareButton, backArtwork);
        } else if (address.contains(ARTICLES)) {
            fullScreenWebViewFragment = BlogFullScreenFragment.newInstance(webPageAddress, showShareButton, backArtwork);
        } else {
            Log.d(TAG, "Unknown URL for custom fragment, default wil be returned! Check implementation " +
                    "of CustomFragmentFullscreenWebViewActivity.creteContentFragment");
            // Addresses matching none of the words get a debug log entry and fall back to the
            // plain fragment.
            fullScreenWebViewFragment = FullScreenWebViewFragment
                    .newInstance(webPageAddress, showShareButton,
                            backArtwork, false);
        }

        return fullScreenWebViewFragment;
    }

    public static void start(@NonNull Uri address, boolean hasShareOption) {
        // @NonNull is not enforced at run time, so a null address is rejected here before any
        // Intent is built.
        if (address == null) {
            throw new NullPointerException("Address cannot be null!");
        }

        Context applicationContext = ApplicationContextProvider.getApplicationContext();

        Intent start = new Intent(applicationContext, CustomFragmentFullscreenWebViewActivity.class);
        // started from the application context, so a new task is needed
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The extras are stored under these literal keys, so whatever reads them must use the same
        // strings.
        start.putExtra("ADDRESS_KEY", address);
        start.putExtra("ARGUMENT_SHARABLE_KEY", hasShareOption);
        applicationContext.startActivity(start);
    }

    public static void start(@NonNull Uri address) {
        // Defaults to no share option.
        start(address, false);
    }
}
