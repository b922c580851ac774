package com.tellalio.android.argus.check_ins.details;

import static com.tellalio.android.TestSupport.deliverStartedIntents;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.syncService;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * B4: logging a run by hand (start, duration, distance) makes a run check-in with its calories,
 * and the status screen makes a status check-in with the note typed; both go to the sync service.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    private Application app;
    private StubServer server;
    private CheckInsSyncService sync;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        signUp("logger@example.com");
        sync = syncService();
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    private ICheckIn only(String type, String subtype) {
        CheckInsCursor cursor = sync.queryCheckInsByType(type, subtype);
        try {
            return cursor.getCount() == 1 ? cursor.getObjectAtPosition(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void loggingARunMakesARunCheckIn() throws Exception {
        ActivityDefinition run = ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run");
        assertNotNull(run);
        UserActivityResolverActivity.start(app, run, null, "log");
        Intent open = shadowOf(app).getNextStartedActivity();
        UserActivityResolverActivity activity = Robolectric.buildActivity(UserActivityResolverActivity.class, open).setup().get();

        LogUserActivityFragment log = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LogUserActivityFragment) {
                log = (LogUserActivityFragment) f;
            }
        }
        assertNotNull(log);
        final LogUserActivityFragment form = log;
        waitFor(() -> form.getView() != null && form.getView().findViewById(R.id.action_log) != null);
        long start = System.currentTimeMillis() - 3600 * 1000L;
        form.onDateTimeValueChanged(0, new Date(start));
        form.onDurationValueChanged(1, 30 * 60 * 1000L);
        form.onNumberValueChanged(2, 5000d);
        assertTrue(form.getView().findViewById(R.id.action_log).isEnabled());
        form.getView().findViewById(R.id.action_log).performClick();
        assertTrue(activity.isFinishing());

        waitFor(() -> deliverStartedIntents(sync) >= 0 && only("activity", "run") != null);
        ICheckIn checkIn = only("activity", "run");
        assertEquals(1800.0, checkIn.getDuration(), 0.5);
        assertEquals(5000f, checkIn.getDistance(), 1f);
        assertEquals(start + 1800 * 1000L, checkIn.getTimeStamp());
        assertTrue(checkIn.getCalories() != null && checkIn.getCalories() > 0);
    }

    @Test
    public void theStatusScreenMakesAStatusCheckIn() throws Exception {
        CompletionActivity.startAndCreateCheckIn("status", null);
        Intent open = shadowOf(app).getNextStartedActivity();
        CompletionActivity activity = Robolectric.buildActivity(CompletionActivity.class, open).setup().get();
        waitFor(() -> activity.findViewById(R.id.completion_fragment_note) != null);
        ((EditText) activity.findViewById(R.id.completion_fragment_note)).setText("Feeling strong");
        activity.findViewById(R.id.toolbar_accept_button).performClick();

        waitFor(() -> deliverStartedIntents(sync) >= 0 && only("status", null) != null);
        assertEquals("Feeling strong", only("status", null).getNote());
    }
}
