/*
 * Drives the groups screen under Robolectric: a static start call records a launch intent, the
 * test builds the hosting activity from it, then fires the WebView client's callbacks by hand to
 * mimic page visits. It checks the action's visibility, the title once the main looper has idled,
 * and the URL the shadow WebView last loaded.
 */
package com.tellalio.android.argus.webintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tellalio.android.argus.BuildConfig;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.webintegration.groups.GroupsFullScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The groups web screen shows its title, and the "new group" action on the groups list only,
 * as its URL interceptors see the visited pages.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsWebScreenTest {

    @Test
    public void actionFollowsTheVisitedGroupsPage() {
        Application app = RuntimeEnvironment.getApplication();
        // This only records the launch intent on the shadow application; no activity exists until
        // one is built from that intent below.
        CustomFragmentFullscreenWebViewActivity.start(BuildConfig.GROUPS_URL);
        Intent open = shadowOf(app).getNextStartedActivity();
        CustomFragmentFullscreenWebViewActivity activity =
                Robolectric.buildActivity(CustomFragmentFullscreenWebViewActivity.class, open).setup().get();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment instanceof GroupsFullScreenFragment);
        WebView webView = ((GroupsFullScreenFragment) fragment).getWebView();
        // The string comparison means the first load must be GROUPS_URL exactly, with nothing
        // appended.
        assertEquals(BuildConfig.GROUPS_URL.toString(), shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View action = fragment.getView().findViewById(R.id.fragment_full_screen_webview_share);

        String groups = BuildConfig.TELLALIO_HOME + "/groups?chromeless";
        client.onPageFinished(webView, groups);
        client.doUpdateVisitedHistory(webView, groups, false);
        assertEquals(View.VISIBLE, action.getVisibility());
        TextView title = fragment.getView().findViewById(R.id.fragment_full_screen_webview_title);
        // Idling the main looper runs posted work and layout before the title text and width are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Groups", title.getText().toString());
        // A positive width shows the title was laid out, not only given its text.
        assertTrue(title.getWidth() > 0);

        // Only the visited-history callback fires here, so the action hides without a
        // page-finished event.
        client.doUpdateVisitedHistory(webView, BuildConfig.TELLALIO_HOME + "/groups/pending?chromeless", false);
        assertEquals(View.GONE, action.getVisibility());

        // A site page without the chromeless marker is reloaded with it.
        client.shouldOverrideUrlLoading(webView, BuildConfig.TELLALIO_HOME + "/group/17");
        // The marker is added as a query, e.g. /group/17 becomes /group/17?chromeless.
        assertEquals(BuildConfig.TELLALIO_HOME + "/group/17?chromeless", shadowOf(webView).getLastLoadedUrl());
    }
}
