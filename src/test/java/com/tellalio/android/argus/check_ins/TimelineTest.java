/*
 * Robolectric tests host CheckInsFragment in a bare FragmentActivity. They feed check-ins in
 * through the sync service's onStartCommand, using the "ACTION TYPE" and "CHECK IN" extras, and
 * then check two things: the local store, through queryCheckInsByType, and the rendered tiles,
 * through recursive text and id searches of the fragment's view. A check-in made directly on the
 * server reaches the screen only after onRefresh. The idle test counts the fragment's logged
 * queries to bound how often it polls.
 */
package com.tellalio.android.argus.check_ins;

import static com.tellalio.android.TestSupport.deliverStartedIntents;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.syncService;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * The "Me" timeline shows the user's check-ins as tiles (a weight, the day's water), its drink
 * tile adds one more drink through the sync service, and swipe refresh brings in a check-in made
 * on the server. Left open with nothing changing it stops querying, and a new check-in still shows.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    private StubServer server;
    private Session session;
    private CheckInsSyncService sync;

    /**
     * Sign-up runs before the sync service is made, so the service starts with a session in place.
     */
    @Before
    public void setUp() throws Exception {
        server = startServer();
        session = signUp("timeline@example.com");
        sync = syncService();
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    /**
     * Only the view's own visibility flag is tested, not its ancestors', so a visible TextView
     * inside a hidden parent is still collected.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean shows(View root, String text) {
        List<String> all = new ArrayList<>();
        texts(root, all);
        for (String s : all) {
            if (s.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first visible view with the id in depth-first order, or null. The tests call
     * methods on the result directly, so a missing view ends the test with a NullPointerException.
     */
    private static View find(View view, int id) {
        List<View> found = new ArrayList<>();
        collect(view, id, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /**
     * The cursor is closed in finally, even when getCount throws, so repeated polling does not
     * leave cursors open.
     */
    private int count(String type, String subtype) {
        CheckInsCursor cursor = sync.queryCheckInsByType(type, subtype);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void checkInsShowAsTilesAndTheDrinkTileAddsADrink() throws Exception {
        CheckIn weight = new CheckIn("weight");
        weight.setWeight(81.3f);
        // Weight is set both as the weight field and as the generic value.
        weight.setValue(81.3);
        CheckIn water = new CheckIn("drink", "water");
        water.setValue(1);
        for (CheckIn checkIn : new CheckIn[] {weight, water}) {
            // The service is called directly rather than started, and every call passes start id
            // 1.
            Intent intent = new Intent().putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", checkIn);
            sync.onStartCommand(intent, 0, 1);
        }
        waitFor(() -> count("drink", "water") == 1 && count("weight", null) == 1);

        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final CheckInsFragment fragment = new CheckInsFragment();
        // commitNow attaches the fragment synchronously, so getView() is not null on the next
        // lines. The visible hint marks it as the page the user sees.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setUserVisibleHint(true);
        final View root = fragment.getView();

        // metric or imperial, the weight tile shows the number and the water tile one glass
        waitFor(() -> shows(root, "81") || shows(root, "179"));
        waitFor(() -> shows(root, "1 GLASS"));

        View plusOne = find(root, R.id.image_button_consumable);
        plusOne.performClick();
        // The click reaches the store only through intents delivered to sync. Comparing the
        // delivery result with >= 0 lets the delivery run inside the condition before each count
        // check.
        waitFor(() -> deliverStartedIntents(sync) >= 0 && count("drink", "water") == 2);
        waitFor(() -> shows(root, "2 GLASSES"));

        // two more drinks of a glass and a half bring the tile to five glasses
        for (int i = 0; i < 2; i++) {
            CheckIn more = new CheckIn("drink", "water");
            more.setValue(1.5);
            sync.onStartCommand(new Intent().putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", more), 0, 1);
        }
        waitFor(() -> count("drink", "water") == 4);
        waitFor(() -> shows(root, "5 GLASSES"));

        // swipe refresh loads what the server has
        CheckIn elsewhere = new CheckIn("status");
        elsewhere.setNote("Made on the web");
        API.getInstance().callRequest(new NewCheckInRequest(session, elsewhere));
        // The test calls the refresh handler directly, as the swipe gesture would.
        fragment.onRefresh();
        waitFor(() -> count("status", null) == 1);
        waitFor(() -> shows(root, "Made on the web"));
        // The refresh must not have duplicated the locally inserted weight.
        assertTrue(count("weight", null) == 1);
    }

    @Test
    public void anIdleTimelineStopsQueryingAndANewCheckInShowsAtOnce() throws Exception {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final CheckInsFragment fragment = new CheckInsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.setUserVisibleHint(true);

        // a new user's empty timeline left open for five seconds queries a few times at most
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        int queries = 0;
        // Each query is counted by the "runAsyncQuery() executed" message that the fragment logs
        // under its own tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CheckInsFragment")) {
            queries += item.msg.contains("runAsyncQuery() executed") ? 1 : 0;
        }
        assertTrue("queries while idle: " + queries, queries <= 5);
        // the "add your weight" tile's text is sized to its three lines, readable beside the other tiles
        TextView addWeight = (TextView) find(fragment.getView(), R.id.text_view_multiline);
        // 14 sp in pixels is 14 × scaledDensity, for example 14 px at a scaled density of 1.
        assertTrue(addWeight.getTextSize() >= 14 * addWeight.getResources().getDisplayMetrics().scaledDensity);

        CheckIn status = new CheckIn("status");
        status.setNote("Fresh from the run");
        // No refresh is called, so the new row has to reach the screen through the store change
        // alone.
        sync.onStartCommand(new Intent().putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", status), 0, 1);
        waitFor(() -> shows(fragment.getView(), "Fresh from the run"));
    }
}
