/*
 * Signs a user up against a stub server and creates the check-in sync service before each test,
 * destroying the service before stopping the server afterwards. The test starts the reports screen
 * for the "heartrate" type and the current time from a plain activity, builds it from the recorded
 * intent and clicks generate. It then waits for a full-screen web view to be started with an
 * address under /v2/reports/, and for the previous-reports list to hold one item.
 */
package com.tellalio.android.argus.reports;

import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.syncService;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The reports screen requests a heart-rate report for the month on the server, opens its
 * link, and lists it among the previous reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private Application app;
    private StubServer server;
    private CheckInsSyncService sync;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        signUp("reports@example.com");
        sync = syncService();
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    @Test
    public void requestsAndListsAHeartRateReport() throws Exception {
        // opened from a screen of the app (the details of a heart-rate check-in, for premium users)
        Activity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The call records an intent on the launching activity; the screen itself is built from
        // that intent on the next line.
        ReportsActivity.start(from, "heartrate", System.currentTimeMillis());
        Intent open = shadowOf(from).getNextStartedActivity();
        final Activity activity = Robolectric.buildActivity(ReportsActivity.class, open).setup().get();

        activity.findViewById(R.id.btn_generate_report).performClick();
        waitFor(() -> {
            // peek leaves the intent queued, so getNextStartedActivity below takes the same one
            // once it is the web view.
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().endsWith("FullScreenWebViewActivity");
        });
        // the report's link on the server
        Intent web = shadowOf(app).getNextStartedActivity();
        // The address comes from the ADDRESS_KEY extra; String.valueOf turns a missing value into
        // "null", so the assertion fails instead of throwing.
        assertTrue(String.valueOf(web.getExtras().get("ADDRESS_KEY")).contains("/v2/reports/"));

        final RecyclerView previous = (RecyclerView) activity.findViewById(R.id.previous_reports);
        // One item means the newly generated report has been added to the list.
        waitFor(() -> previous.getAdapter() != null && previous.getAdapter().getItemCount() == 1);
    }
}
