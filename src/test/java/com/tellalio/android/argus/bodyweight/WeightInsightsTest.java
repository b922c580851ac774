package com.tellalio.android.argus.bodyweight;

import static com.tellalio.android.TestSupport.shows;
import static com.tellalio.android.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.main_menu.elements.BodyWeightMenuElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * C6: the menu's Body weight entry shows the week's weight check-ins with their statistics
 * (average, highest, lowest) computed by the check-in store.
 */
@RunWith(RobolectricTestRunner.class)
public class WeightInsightsTest {

    private StubServer server;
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
        long now = System.currentTimeMillis();
        double[] weights = {80, 83, 77};
        for (int i = 0; i < weights.length; i++) {
            CheckIn weight = new CheckIn("weight");
            weight.setValue(weights[i]);
            weight.setTimestamp(now - i * 60_000L);
            sync.onStartCommand(new Intent().putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", weight), 0, i + 1);
        }

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        BodyWeightMenuElement entry = new BodyWeightMenuElement();
        // as a menu shows the entry before it is tapped
        entry.getCaption(home);
        entry.executeOnClick(home, new View(home));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BodyWeightActivity screen = Robolectric.buildActivity(BodyWeightActivity.class, open).setup().get();

        ListView list = screen.findViewById(R.id.list_view_insights);
        waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3);
        View statistics = screen.findViewById(R.id.flow_layout_statistics);
        // a new profile uses pounds: 80, 83 and 77 kg
        waitFor(() -> shows(statistics, "176 LBS") && shows(statistics, "183 LBS") && shows(statistics, "170 LBS"));
    }
}
