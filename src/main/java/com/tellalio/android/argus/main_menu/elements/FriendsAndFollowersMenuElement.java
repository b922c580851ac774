/*
 * Supplies the main-menu entry for friends and followers. On click it builds a single-top intent
 * for the friends screen and fetches the user profile. It then either opens the friends screen at
 * once or first starts social settings, handing that activity the prepared intent. The profile is
 * fetched again on every tap, not once when the menu is built.
 */
package com.tellalio.android.argus.main_menu.elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.authentication.UserProfileSources;
import com.tellalio.android.argus.community.FriendsAndFollowersActivity;
import com.tellalio.android.argus.settings.SocialSettingsActivity;

/**
 * Starts Friends and Followers activity
 */
public class FriendsAndFollowersMenuElement extends MenuElement {
    @Override
    public String getDrawableName() {
        return "friends";
    }

    @Override
    public CharSequence getCaption(@NonNull Context context) {
        return "Friends & Followers";
    }

    @Override
    protected void executeOnClick(@NonNull Activity activity) {
        Intent intent = new Intent(activity, FriendsAndFollowersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        UserProfileRetriever userProfileRetriever =  new UserProfileRetriever();
        // forceRetrieve receives the logged and not-logged sources in that order; the profile it
        // returns is the only input to the branch below.
        UserProfile userProfile = userProfileRetriever.forceRetrieve(UserProfileSources.LOGGED,UserProfileSources.NOT_LOGGED);
        if (SocialSettingsActivity.shouldShowSocialSetupActivity(userProfile)) {
            SocialSettingsActivity.start(activity, intent, null);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public Uri deepLinkUri() {
        return null;
    }

    @Override
    public int textColor() {
        return COLOR_DEFAULT;
    }
}
