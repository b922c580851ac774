/*
 * Signs up on the stub server and opens the Body weight screen as the main menu would: it asks for
 * the entry's caption, clicks it, and builds the activity it started. For each of three weights,
 * the test does the following: press Log, build the logging activity that was started, open its
 * number picker, enter the value, log, and hand the started intents to the sync service. It then
 * pauses and resumes the screen and polls the insights list and statistics area. Statistics:
 * (176.4 + 183.0 + 169.8) / 3 = 176.4 shown as 176 for the average, 183 the highest, and 169.8
 * rounded to 170 the lowest.
 */
package com.tellalio.android.argus.bodyweight;

import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.details.UserActivityResolverActivity;
import com.tellalio.android.argus.fragments.NumberPickerDialogFragment;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.main_menu.elements.BodyWeightMenuElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Weights logged on the Body weight screen's own Log button show in its list with their
 * statistics (average, highest, lowest) computed by the check-in store.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightInsightsTest {

    private StubServer server;
    /**
     * Created in setUp and destroyed in tearDown, so the check-ins logged in the test are written
     * to one store that lives as long as the test does.
     */
    private CheckInsSyncService sync;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.signUp("weight@example.com", "secret1");
        sync = TestSupport.syncService();
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    @Test
    public void theWeeksWeightsAndTheirStatisticsShow() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        BodyWeightMenuElement entry = new BodyWeightMenuElement();
        // as a menu shows the entry before it is tapped
        entry.getCaption(home);
        entry.executeOnClick(home, new View(home));
        // The entry opens the screen by starting an intent, so the test takes that intent from the
        // application and builds a real activity from it.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<BodyWeightActivity> screen = Robolectric.buildActivity(BodyWeightActivity.class, open).setup();

        assertTrue(shows(screen.get().findViewById(R.id.btnRecord), "Log"));
        // 80, 83 and 77 kg logged on the screen's own Log button, in pounds (a new profile's units)
        for (double pounds : new double[]{176.4, 183.0, 169.8}) {
            // Each press of Log starts a separate logging activity, built from the screen's next
            // started intent.
            screen.get().findViewById(R.id.btnRecord).performClick();
            UserActivityResolverActivity log = Robolectric.buildActivity(UserActivityResolverActivity.class,
                    shadowOf(screen.get()).getNextStartedActivity()).setup().get();
            // The options container is polled for before it is clicked, since the logging screen
            // may not have added it yet.
            waitFor(() -> log.findViewById(R.id.options_container_id) != null);
            log.findViewById(R.id.options_container_id).performClick();
            // The click shows the picker as a fragment, and idling lets that fragment transaction
            // run before the fragment tree is searched.
            TestSupport.idle();
            NumberPickerDialogFragment picker = picker(log.getSupportFragmentManager());
            picker.setValue(pounds);
            picker.getView().findViewById(R.id.action_done).performClick();
            log.findViewById(R.id.action_log).performClick();
            // Logging starts the sync service by intent, and delivering those intents here is what
            // puts the weight into the store.
            TestSupport.deliverStartedIntents(sync);
        }
        // The screen is paused and resumed after all three weights are logged, before its list and
        // statistics are read.
        screen.pause().resume();

        ListView list = screen.get().findViewById(R.id.list_view_insights);
        // Header and footer rows are taken out of the count, so 3 means exactly the three logged
        // weights.
        waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
        View statistics = screen.get().findViewById(R.id.flow_layout_statistics);
        waitFor(() -> shows(statistics, "176 LBS") && shows(statistics, "183 LBS") && shows(statistics, "170 LBS"));
        assertTrue(shows(list, "170 lbs"));
    }

    /**
     * Depth-first over each fragment and its child fragments. It returns the first
     * NumberPickerDialogFragment found, or null if there is none, in which case the caller's
     * setValue fails.
     */
    private static NumberPickerDialogFragment picker(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            Fragment found = fragment instanceof NumberPickerDialogFragment ? fragment : picker(fragment.getChildFragmentManager());
            if (found != null) {
                return (NumberPickerDialogFragment) found;
            }
        }
        return null;
    }
}
