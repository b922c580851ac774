/*
 * Each test signs up on the stub server and uses one sync service as the local check-in store. A
 * check-in is inserted through the service, polled for until the store gives it a local id, and
 * opened by starting CheckinDetailActivity for the stored copy. The screen is then checked through
 * the visible text in its window, its toolbar actions, the intents it starts and the results it
 * receives. An edit or delete started by the screen reaches the store only when the test delivers
 * the started intents to the sync service, so the store checks after them poll across that
 * delivery.
 */
package com.tellalio.android.argus.check_ins;

import static com.tellalio.android.TestSupport.deliverStartedIntents;
import static com.tellalio.android.TestSupport.idle;
import static com.tellalio.android.TestSupport.inWindow;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.syncService;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.details.CompletionBodyWeightActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The check-in details screen shows a check-in, takes an edit made on the completion screen
 * (saved through the sync service) and deletes the check-in; a run's sections stand below its map
 * and sharing hands its picture to the share sheet; a premium user sees heart-rate insights.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInDetailsTest {
    private Application app;
    private StubServer server;
    private CheckInsSyncService sync;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        signUp("details@example.com");
        sync = syncService();
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    /**
     * Collects every view under the decor view and reports whether a shown TextView contains the
     * text as a substring, so "176.8 lb" also matches "176.8 lbs"; hidden views and views that are
     * not TextViews never match.
     */
    private static boolean shows(Activity activity, String text) {
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (View v : all) {
            if (v instanceof TextView && v.isShown() && String.valueOf(((TextView) v).getText()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first, adding each view before its children, so groups are in the list along with
     * their leaves.
     */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Queries the store afresh on every call by remote id and rebuilds a CheckIn from the first
     * row's primary and secondary values. It returns null when no row matches. The cursor is
     * closed even if the read throws.
     */
    private ICheckIn local(String remoteId) {
        CheckInsCursor cursor = sync.queryCheckInsByProperty("remoteid", remoteId);
        try {
            return cursor.getCount() > 0 ? new CheckIn(cursor.getObjectAtPosition(0).getPrimaryValues(), cursor.getObjectAtPosition(0).getSecondaryValues()) : null;
        } finally {
            cursor.close();
        }
    }

    private Activity open(CheckIn checkIn) throws Exception {
        sync.onStartCommand(new Intent().putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", checkIn), 0, 1);
        // Each local call is a new query; the condition holds once the row exists and has been
        // given a local id.
        waitFor(() -> local(checkIn.getRemoteId()) != null && local(checkIn.getRemoteId()).getId() != null);
        // start is called on the class with the stored copy and goes through the application, so
        // the intent is taken from the application's started activities and built into a real
        // activity.
        CheckinDetailActivity.start(local(checkIn.getRemoteId()));
        return Robolectric.buildActivity(CheckinDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsARunBelowItsMapAndSharesIt() throws Exception {
        CheckIn run = new CheckIn("activity", "run");
        run.setDuration(1800.0);
        run.setDistance(5000f);
        run.setNote("Evening run by the lake");
        List<List<Number>> path = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten path points, each a list of three numbers, with only the first two changing from
            // point to point.
            path.add(Arrays.asList(i * 60000L, 46.0 + i * 0.001, 14.5));
        }
        run.setProperty("path", (Object) path);
        final Activity activity = open(run);
        waitFor(() -> shows(activity, "Evening run by the lake"));
        View map = activity.findViewById(R.id.container_check_in_details_not_scrollable);
        View sections = activity.findViewById(R.id.linear_layout_check_in_details_scrollable_fragments);
        // The map must have a height, and the scrollable sections must begin at the exact window y
        // where the map ends, with no gap or overlap.
        assertTrue(map.getHeight() > 0);
        assertEquals(inWindow(map)[1] + map.getHeight(), inWindow(sections)[1]);

        // share: the share sheet gets the screen's picture
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permissions were granted just before the share button is pressed.
        activity.findViewById(R.id.activity_main_fab_static).performClick();
        // Peeking leaves the chooser intent queued while polling, and it is taken only once it is
        // there.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent sheet = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        // The chooser carries the share intent in EXTRA_INTENT. Its stream Uri must open through
        // the content resolver and decode as a bitmap, which shows that a readable picture was
        // handed over.
        Intent shared = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(image)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void aPremiumUserSeesHeartRateDetails() throws Exception {
        server.setPremium("details@example.com", true);
        AtomicBoolean known = new AtomicBoolean();
        // The client's status is refreshed and waited for after the server change, so the screen
        // opened next is opened for a premium user.
        new PremiumStatusHandler().checkUserStatus(SessionController.getDefaultSession(), (status, error) -> known.set(true));
        waitFor(known::get);
        CheckIn heartRate = new CheckIn("heartrate");
        heartRate.setValue(72d);
        final Activity activity = open(heartRate);
        waitFor(() -> shows(activity, "1 day in a row"));
        // with no birthday, the zone bar's place shows the settings image that leads to it
        assertNotNull(((ImageView) activity.findViewById(R.id.showEmptyZone)).getDrawable());
    }

    @Test
    public void editingAWeighingShowsItsWeight() throws Exception {
        CheckIn weight = new CheckIn("weight");
        // 176.8 lb is stored as 176.8 x 0.45359237, about 80.2 kg, and the screen has to turn it
        // back into 176.8 lbs.
        weight.setValue(176.8 * 0.45359237);
        // Moved three days back, so the form's date differs from today's and the date check below
        // shows the check-in's own time.
        weight.setTimestamp(weight.getTimeStamp() - 3 * 24 * 3600 * 1000L);
        final Activity activity = open(weight);
        waitFor(() -> shows(activity, "176.8 lbs"));
        // the note and tag sections say what a tap on them adds
        assertTrue(shows(activity, "Add a note") && shows(activity, "Add tags"));
        ((Toolbar) activity.findViewById(R.id.main_menu_toolbars)).getMenu().performIdentifierAction(R.id.action_edit, 0);
        // Edit starts the completion screen for a result, and the test builds that screen from the
        // started intent.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        final Activity form = Robolectric.buildActivity(CompletionBodyWeightActivity.class, edit).setup().get();
        waitFor(() -> shows(form, "176.8 lb"));
        // and its own time, which a save keeps
        assertTrue(shows(form, android.text.format.DateFormat.getMediumDateFormat(form).format(new java.util.Date(weight.getTimeStamp()))));
    }

    @Test
    public void showsEditsAndDeletesACheckIn() throws Exception {
        final CheckIn status = new CheckIn("status");
        status.setNote("Easy run by the river");
        sync.onStartCommand(new Intent().putExtra("ACTION TYPE", "INSERT").putExtra("CHECK IN", status), 0, 1);
        waitFor(() -> local(status.getRemoteId()) != null && local(status.getRemoteId()).getId() != null);

        // Same steps as open, written out here because the intent and activity are used again for
        // the edit result.
        CheckinDetailActivity.start(local(status.getRemoteId()));
        Intent open = shadowOf(app).getNextStartedActivity();
        final Activity activity = Robolectric.buildActivity(CheckinDetailActivity.class, open).setup().get();
        waitFor(() -> shows(activity, "Easy run by the river"));

        // edit: the completion screen answers with the new note
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.main_menu_toolbars);
        toolbar.getMenu().performIdentifierAction(R.id.action_edit, 0);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The test plays the completion screen's part: it wraps the stored check-in in a social
        // data bundle, changes the note, and returns it as RESULT_OK under the key the details
        // screen reads.
        CheckInSocialDataBundle edited = new CheckInSocialDataBundle(local(status.getRemoteId()));
        edited.setNote("Long run by the river");
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("CHECKIN_SOCIAL_DATA_KEY", edited));
        // deliverStartedIntents(sync) >= 0 holds for any count of zero or more; it is there so
        // that each poll hands the screen's started intents to the sync service before the note is
        // compared.
        waitFor(() -> deliverStartedIntents(sync) >= 0 && "Long run by the river".equals(local(status.getRemoteId()).getNote()));
        // After one insert and one edit the stored version must be exactly 2.
        assertEquals(2, local(status.getRemoteId()).getVersion());
        waitFor(() -> shows(activity, "Long run by the river"));

        // delete, after the confirmation
        toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Delete first asks for confirmation, so the latest dialog's positive button is pressed,
        // and idling lets the screen act on it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The row disappears only after the delete intent reaches the sync service, and then no
        // check-ins may be left in the service's pending count.
        waitFor(() -> deliverStartedIntents(sync) >= 0 && local(status.getRemoteId()) == null);
        waitFor(() -> sync.getPendingCheckInsCount() == 0);
    }
}
