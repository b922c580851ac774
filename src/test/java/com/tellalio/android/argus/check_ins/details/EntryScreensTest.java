/*
 * Covers the screens that create check-ins: logging a run, the record page, weight, status with a
 * photo, and picking a nearby place. Each test starts a stub server and a new account and creates
 * a sync service; screens are opened from the intents their own start methods send. Form values
 * are fed straight into the log fragment's change callbacks by option index, and results are read
 * back from the sync service through a helper that expects exactly one check-in of a type. Camera
 * output is simulated by writing a bitmap to the URI the app hands the camera.
 */
package com.tellalio.android.argus.check_ins.details;

import static com.tellalio.android.TestSupport.deliverStartedIntents;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.syncService;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.TaggablePlace;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.gps.PickPlaceActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.view.LocationAccuracyIndicator;

import java.io.OutputStream;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Logging a run by hand (start, duration, distance) makes a run check-in with its calories,
 * the status screen makes a status check-in with the note typed and a photo taken, and the weight
 * screen a weight check-in; all go to the sync service. Tagging a place lists the server's places
 * near the location that match the text typed.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    /**
     * The application is used to catch started intents and grant permissions.
     */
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

    /**
     * Returns null both when no check-in of that type exists and when there is more than one, so
     * callers polling for non-null wait for exactly one.
     */
    private ICheckIn only(String type, String subtype) {
        CheckInsCursor cursor = sync.queryCheckInsByType(type, subtype);
        try {
            return cursor.getCount() == 1 ? cursor.getObjectAtPosition(0) : null;
        } finally {
            // The cursor is closed in finally, also when reading position 0 throws.
            cursor.close();
        }
    }

    /**
     * Returns the first record fragment found, or null before the pager has added it, which
     * callers poll on.
     */
    private static RecordUserActivityFragment recordPage(UserActivityResolverActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RecordUserActivityFragment) {
                return (RecordUserActivityFragment) f;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void loggingARunMakesARunCheckIn() throws Exception {
        ActivityDefinition run = ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run");
        assertNotNull(run);
        UserActivityResolverActivity.start(app, run, null, "log");
        Intent open = shadowOf(app).getNextStartedActivity();
        UserActivityResolverActivity activity = Robolectric.buildActivity(UserActivityResolverActivity.class, open).setup().get();

        LogUserActivityFragment log = null;
        // No break, so if several log fragments were present the last would be kept.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LogUserActivityFragment) {
                log = (LogUserActivityFragment) f;
            }
        }
        assertNotNull(log);
        // the Record tab beside it names its start button
        waitFor(() -> activity.findViewById(R.id.action_record) != null);
        assertEquals("Record", String.valueOf(((android.widget.Button) activity.findViewById(R.id.action_record)).getText()));
        final LogUserActivityFragment form = log;
        // The fragment exists before its view; the wait ensures the Log button can be read.
        waitFor(() -> form.getView() != null && form.getView().findViewById(R.id.action_log) != null);
        assertEquals("Log", String.valueOf(((android.widget.Button) form.getView().findViewById(R.id.action_log)).getText()));
        // Log waits for the mandatory Start and Duration
        assertFalse(form.getView().findViewById(R.id.action_log).isEnabled());
        // One hour ago, so the run ends in the past.
        long start = System.currentTimeMillis() - 3600 * 1000L;
        // Option 0 is the start; Log stays disabled until the duration is set too.
        form.onDateTimeValueChanged(0, new Date(start));
        assertFalse(form.getView().findViewById(R.id.action_log).isEnabled());
        // Option 1 is the duration, 30 minutes given as 1,800,000 ms; option 2 is the distance,
        // 5000.
        form.onDurationValueChanged(1, 30 * 60 * 1000L);
        form.onNumberValueChanged(2, 5000d);
        assertTrue(form.getView().findViewById(R.id.action_log).isEnabled());
        form.getView().findViewById(R.id.action_log).performClick();
        // A successful log finishes the screen and hands the check-in on for syncing.
        assertTrue(activity.isFinishing());

        waitFor(() -> deliverStartedIntents(sync) >= 0 && only("activity", "run") != null);
        ICheckIn checkIn = only("activity", "run");
        // The duration is stored in seconds: 1,800,000 ms becomes 1800.
        assertEquals(1800.0, checkIn.getDuration(), 0.5);
        assertEquals(5000f, checkIn.getDistance(), 1f);
        // The timestamp is the end of the run: start plus 1800 s, that is start plus 1,800,000 ms.
        assertEquals(start + 1800 * 1000L, checkIn.getTimeStamp());
        assertTrue(checkIn.getCalories() != null && checkIn.getCalories() > 0);
    }

    @Test
    public void theRecordPageShowsItsGpsRowAgainWhenPutBack() throws Exception {
        // the user opens Record for a run and its page is taken off and put back: the GPS row shows the accuracy indicator again
        UserActivityResolverActivity.start(app, ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run"), null, "record");
        UserActivityResolverActivity activity = Robolectric.buildActivity(UserActivityResolverActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Both the fragment and its view must exist before it can be detached.
        waitFor(() -> recordPage(activity) != null && recordPage(activity).getView() != null);
        RecordUserActivityFragment record = recordPage(activity);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // commitNow runs each transaction at once, so the view is torn down and rebuilt before the
        // check.
        fragments.beginTransaction().detach(record).commitNow();
        fragments.beginTransaction().attach(record).commitNow();
        ViewGroup gpsRow = (ViewGroup) record.getView().findViewById(R.id.option_name_description_and_switch_container);
        // The indicator is expected as the last child of the GPS row.
        assertTrue(gpsRow.getChildAt(gpsRow.getChildCount() - 1) instanceof LocationAccuracyIndicator);
    }

    @Test
    public void theWeightScreenMakesAWeightCheckIn() throws Exception {
        // the add-weight tile's deep link opens the weight screen so
        CompletionBodyWeightActivity.startAndCreateCheckIn("weight", null);
        Intent open = shadowOf(app).getNextStartedActivity();
        CompletionBodyWeightActivity activity = Robolectric.buildActivity(CompletionBodyWeightActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager_motion_processor_launcher);
        // The tag FragmentPagerAdapter gives the fragment at position 0.
        String pageTag = "android:switcher:" + pager.getId() + ":0";
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(pageTag) != null);
        LogUserActivityFragment page = (LogUserActivityFragment) activity.getSupportFragmentManager().findFragmentByTag(pageTag);
        // Option 0 is the weight value and exists only once the page has built its options.
        waitFor(() -> page.getOptions().containsKey(0));
        page.onNumberValueChanged(0, 81.5d);
        activity.findViewById(R.id.toolbar_accept_button).performClick();

        waitFor(() -> deliverStartedIntents(sync) >= 0 && only("weight", null) != null);
        // Compared with a 0.01 tolerance, since the value is a double.
        assertEquals(81.5, only("weight", null).getValue(), 0.01);
    }

    @Test
    public void theStatusScreenMakesAStatusCheckIn() throws Exception {
        CompletionActivity.startAndCreateCheckIn("status", null);
        Intent open = shadowOf(app).getNextStartedActivity();
        CompletionActivity activity = Robolectric.buildActivity(CompletionActivity.class, open).setup().get();
        // The note field marks the completion fragment as laid out.
        waitFor(() -> activity.findViewById(R.id.completion_fragment_note) != null);
        // the save button, the photo area and the privacy choices carry their words
        assertEquals("Save", text(activity, R.id.toolbar_accept_button));
        assertEquals("Add a photo", text(activity, R.id.completion_fragment_add_photo));
        assertEquals("Public", text(activity, R.id.completion_fragment_private_settings_public));
        assertEquals("Private", text(activity, R.id.completion_fragment_private_settings_private));
        ((EditText) activity.findViewById(R.id.completion_fragment_note)).setText("Feeling strong");
        // take a photo: the camera writes to the file the app shares with it
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.completion_fragment_add_photo).performClick();
        // Item 0 of the dialog is the one that starts the camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent wraps the camera intent in EXTRA_INTENT, and that inner intent's
        // EXTRA_OUTPUT is where the photo must be written.
        Uri photo = ((Intent) camera.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A small 80x60 bitmap saved as JPEG at quality 90 is enough for the app to find a photo
        // at the URI.
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result intent is enough, since the app reads the photo from the output URI.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        activity.findViewById(R.id.toolbar_accept_button).performClick();

        waitFor(() -> deliverStartedIntents(sync) >= 0 && only("status", null) != null);
        assertEquals("Feeling strong", only("status", null).getNote());
        // A photos property shows the taken picture was attached to the check-in.
        assertTrue(only("status", null).containsProperty("photos"));
    }

    @Test
    public void tagAPlaceListsPlacesNearTheLocation() throws Exception {
        // The double array under the near key is the location the place search is made around.
        Intent open = new Intent(app, PickPlaceActivity.class).putExtra("PickPlaceActivity:near", new double[] {51.507, -0.12});
        PickPlaceActivity activity = Robolectric.buildActivity(PickPlaceActivity.class, open).setup().get();
        ListView places = (ListView) activity.findViewById(R.id.activity_pick_place_list);
        // Places come from the server, so the list fills after a background request.
        waitFor(() -> places.getAdapter().getCount() > 0);
        assertEquals("Riverside Park", ((TaggablePlace) places.getAdapter().getItem(0)).getName());

        ((EditText) activity.findViewById(R.id.activity_pick_place_query)).setText("pool");
        waitFor(() -> places.getAdapter().getCount() == 1);
        assertEquals("Central Swimming Pool", ((TaggablePlace) places.getAdapter().getItem(0)).getName());
    }
}
