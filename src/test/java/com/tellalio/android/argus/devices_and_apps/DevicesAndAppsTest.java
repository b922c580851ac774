package com.tellalio.android.argus.devices_and_apps;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * D9: the devices and apps screen lists the services the server offers; "connect" opens the
 * server's authorize page for that service.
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
        server.stop();
    }

    @Test
    public void listsServicesAndOpensTheirConnectPage() throws Exception {
        signUp("dora@example.org");
        DevicesAndApplicationsActivity activity = Robolectric.buildActivity(DevicesAndApplicationsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_view_devices);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        ListAdapter adapter = list.getAdapter();
        View row = null;
        for (int i = 0; i < adapter.getCount() && row == null; i++) {
            View view = adapter.getView(i, null, list);
            TextView title = (TextView) view.findViewById(R.id.text_view_title);
            if (title != null && "Fitness band".contentEquals(title.getText())) {
                row = view;
            }
        }
        assertTrue("service row shown", row != null);

        row.findViewById(R.id.button_connect).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(API.getInstance().getServerUri() + "v2/connect/band/authorize"), started.getParcelableExtra("ADDRESS_KEY"));
    }
}
