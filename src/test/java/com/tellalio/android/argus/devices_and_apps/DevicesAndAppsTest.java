/*
 * Checks the devices and apps flow from start to finish against a stub server started before each
 * test and stopped after it. The test signs up a user, opens the activity, and waits until the
 * list adapter holds the services from the server. It then clicks a service's connect button,
 * builds the web screen from the intent that was started, and fetches and submits that page over
 * HTTP itself. Finally it returns the JSON answer as the activity result and reads the row's
 * status again.
 */
package com.tellalio.android.argus.devices_and_apps;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.FullScreenWebViewActivity;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.fragments.FullScreenWebViewFragment;
import com.tellalio.android.argus.api.API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The devices and apps screen lists the services the server offers; "connect" opens the
 * server's authorize page for that service with the session, and connecting there shows the
 * service as connected.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesAndAppsTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = startServer();
    }

    @After
    public void tearDown() {
        // Stops the server so its port and state do not carry into the next test.
        server.stop();
    }

    /**
     * Builds each row through the adapter with no view to reuse, and returns the first row whose
     * title text equals the given title, or null if none does. contentEquals compares the
     * characters, so styled text still matches. Each call returns a new view, so a row must be
     * looked up again to see changes.
     */
    private static View rowTitled(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            TextView titleView = (TextView) view.findViewById(R.id.text_view_title);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void listsServicesAndConnectsOnTheirConnectPage() throws Exception {
        signUp("dora@example.org");
        DevicesAndApplicationsActivity activity = Robolectric.buildActivity(DevicesAndApplicationsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_view_devices);
        // The list is filled from the server response after the activity is set up, so the test
        // polls instead of reading it at once.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        View row = rowTitled(list, "Fitness band");
        assertTrue("service row shown", row != null);

        // The connect button starts an activity for a result, and the intent's ADDRESS_KEY extra
        // carries the authorize address.
        row.findViewById(R.id.button_connect).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The expected address is the server URI followed by "v2/connect/band/authorize".
        assertEquals(Uri.parse(API.getInstance().getServerUri() + "v2/connect/band/authorize"), started.intent.getParcelableExtra("ADDRESS_KEY"));

        // The page is fetched as the web view would, with the headers it was given; its button
        // sends the form, and the JSON answer ends the web screen with that result.
        FullScreenWebViewActivity web = Robolectric.buildActivity(FullScreenWebViewActivity.class, started.intent).setup().get();
        // Robolectric's WebView loads nothing itself, so its shadow gives the last URL and the
        // extra headers the fragment passed in.
        ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.fragment_full_screen_webview_web_view));
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getLastLoadedUrl()).openConnection();
        // Copies each header onto the connection, so the server sees the same session the web view
        // would send.
        page.getLastAdditionalHttpHeaders().forEach(connection::setRequestProperty);
        assertEquals(200, connection.getResponseCode());
        // Reads the access_token value from the page's hidden form field.
        Matcher token = Pattern.compile("name=\"access_token\" value=\"([^\"]+)\"")
                .matcher(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(token.find());
        // Sends the form as a GET query on the same page address, with action=connect.
        URL connect = new URL(page.getLastLoadedUrl() + "?access_token=" + token.group(1) + "&action=connect");
        String json = new String(connect.openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Returns the server's JSON to the activity under RAW_JSON with RESULT_OK, as the web
        // screen does when it finishes.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(FullScreenWebViewFragment.RAW_JSON, json));

        // The row is looked up again because the view found earlier was built before the result
        // arrived.
        TextView status = (TextView) rowTitled(list, "Fitness band").findViewById(R.id.text_view_status);
        // Compares in lower case so the test does not depend on how the label is capitalised.
        assertEquals("connected", status.getText().toString().toLowerCase());
    }
}
