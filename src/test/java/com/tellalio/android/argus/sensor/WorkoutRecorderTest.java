/*
 * Drives the motion-monitor service directly, without a running system, and checks what it records
 * and what the recorder screen shows. setUp signs up against a stub server, binds the check-in
 * sync service, switches the profile to the platform location client, grants fine location,
 * enables GPS and registers an accelerometer, and only then builds the service. Tests feed the
 * service by calling onStartCommand with action intents, and by runOneSecond, which pushes one GPS
 * fix and 50 accelerometer samples and then advances the main looper by a second. Results are read
 * back through the sync service's query of run check-ins. tearDown destroys the service, then the
 * sync service, and stops the server last.
 */
package com.tellalio.android.argus.sensor;

import static com.tellalio.android.TestSupport.deliverStartedIntents;
import static com.tellalio.android.TestSupport.follow;
import static com.tellalio.android.TestSupport.inWindow;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.syncService;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.tellalio.android.argus.MapContainer;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.check_ins.gps.CustomizeGpsScreensActivity;
import com.tellalio.android.argus.check_ins.gps.DetailedViewDecorator;
import com.tellalio.android.argus.check_ins.gps.MotionProcessorActivity;
import com.tellalio.android.argus.check_ins.gps.SelectCustomGpsScreensActivity;
import com.tellalio.android.argus.check_ins.gps.TextViewDecoratorsFactory;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.view.DetailedValue;
import com.tellalio.android.argus.view.FloatingActionButton;

import java.io.File;
import java.lang.reflect.Field;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.LocationClientType;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubserver.StubServer;

/**
 * The workout recorder records a run from GPS fixes (Robolectric's location manager) and the
 * accelerometer through the motion processor; pause and resume keep it going, and when it stops the run is a finished
 * check-in with its distance in the sync service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkoutRecorderTest {
    private Application app;
    private StubServer server;
    private CheckInsSyncService sync;
    /**
     * The service under test; tests call its onStartCommand and onBind directly instead of going
     * through the system.
     */
    private MotionMonitorService recorder;
    /**
     * The accelerometer is added to this shadow, and its registered listeners are where
     * runOneSecond delivers samples.
     */
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        Session session = signUp("recorder@example.com");
        sync = syncService();
        Thread.sleep(200);
        TestSupport.idle();
        // GPS through the platform's location manager (there are no Play services here), chosen
        // in the settings after the sync service was bound
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(session));
        // The service is built at the end of setUp, after this profile is stored, fine location is
        // granted and GPS is enabled.
        profile.setLocationClientType(LocationClientType.NATIVE);
        UserProfileManager.setLoggedUserProfile(profile);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The shadow sensor has to be added to the manager below, or no accelerometer would be
        // listed there.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        recorder = Robolectric.buildService(MotionMonitorService.class).create().get();
    }

    @After
    public void tearDown() {
        // Teardown runs in reverse order of creation: recorder, then sync service, then the
        // server.
        recorder.onDestroy();
        sync.onDestroy();
        server.stop();
    }

    private void action(String action) {
        // Unlike the start command in recordsARunFromGpsFixes, these commands carry only the
        // action extra and no MotionMonitorParameters; flags and start ID match every other start
        // here.
        recorder.onStartCommand(new Intent().putExtra(MotionMonitorService.ACTION_PARAMETER_ACTION_TYPE, action), 0, 1);
    }

    private ICheckIn run() {
        CheckInsCursor cursor = sync.queryCheckInsByType("activity", "run");
        try {
            // Returns null unless exactly one run check-in exists, so both zero rows and
            // duplicates keep the waits below looping; the result is a new CheckIn built from the
            // row's primary and secondary values.
            return cursor.getCount() == 1 ? new CheckIn(cursor.getObjectAtPosition(0).getPrimaryValues(), cursor.getObjectAtPosition(0).getSecondaryValues()) : null;
        } finally {
            // The finally block closes the cursor both after the return and when reading the row
            // throws.
            cursor.close();
        }
    }

    /** A GPS fix 3 m/s further north and a second of a runner's bounce, then the second passes. */
    private void runOneSecond(int second, long startWall, long startNanos) throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Latitude moves 3 m north per second, dividing by 111195, the metres taken here for one
        // degree; second 10 gives 46.0 + 30 / 111195 ≈ 46.00027.
        fix.setLatitude(46.0 + second * 3 / 111195.0);
        fix.setLongitude(14.5);
        fix.setAccuracy(2);
        fix.setSpeed(3);
        fix.setAltitude(300);
        // Wall time steps a whole second per call from startWall, matching the second the looper
        // is advanced at the end.
        fix.setTime(startWall + second * 1000L);
        // The elapsed-realtime stamp is read from the test clock at call time, and idleFor moves
        // that clock a second each round.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // a runner's bounce, 50 samples a second, delivered on the thread the recorder listens on
        for (SensorEventListener listener : sensors.getListeners()) {
            // Only listeners that are also Handlers get samples, posted so that onSensorChanged
            // runs on that handler's looper; any other listener gets nothing, and with no Handler
            // listener the run has no accelerometer data.
            if (listener instanceof Handler) {
                for (int sample = 0; sample < 50; sample++) {
                    double t = second + sample / 50.0;
                    // Vertical acceleration swings 6 m/s² around 9.81 at 2.8 cycles per second; t
                    // is the sample's time in seconds, so second 3, sample 25 gives t = 3.5.
                    float vertical = (float) (9.81 + 6 * Math.sin(2 * Math.PI * 2.8 * t));
                    // Samples are 20 ms apart: sample 25 of second 3 is (150 + 25) × 20 ms = 3.5 s
                    // after startNanos, the same instant as t above.
                    SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {0.3f, vertical, 1.2f})
                            .setTimestamp(startNanos + (second * 50L + sample) * 20_000_000L).build();
                    ((Handler) listener).post(() -> listener.onSensorChanged(event));
                }
            }
        }
        // Advancing the main looper by one second runs the work due on it in that second and moves
        // the test clock on for the next call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(20);
    }

    private static Bitmap drawn(Drawable drawable) {
        // Every icon is drawn onto the same fixed 48×48 ARGB canvas, so sameAs compares pixels of
        // equal-sized bitmaps.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int bottom(View view) {
        // Window y from inWindow plus the height, so that views in different parents can be
        // compared.
        return inWindow(view)[1] + view.getHeight();
    }

    @Test
    public void theRecorderScreenDrawsEachFixOnce() throws Exception {
        Intent bind = new Intent(app, MotionMonitorService.class);
        // A bindService for this intent is answered with the recorder's own binder, so the screen
        // built below connects to the same instance the test drives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MotionMonitorService.class),
                recorder.onBind(bind));
        // as the Record tab starts it
        MotionProcessorActivity screen = Robolectric.buildActivity(MotionProcessorActivity.class, new Intent(app, MotionProcessorActivity.class)
                .putExtra("GPS ENABLED", true)
                .putExtra("ACTIVITY DEFINITION", (Parcelable) ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run")))
                .setup().get();
        // The tab titles (Map, Stats, Splits) read on their strip.
        TabLayout tabs = screen.findViewById(R.id.activity_motion_processor_tab_layout);
        assertTrue(ColorUtils.calculateContrast(tabs.getTabTextColors().getDefaultColor(),
                ((ColorDrawable) tabs.getBackground()).getColor()) > 2);
        // Used only to poll the recorder's state.
        IMotionMonitorService binder = IMotionMonitorService.Stub.asInterface(recorder.onBind(new Intent()));
        waitFor(() -> {
            // Robolectric records started services instead of running them; this drains the queue,
            // handing each intent aimed at MotionMonitorService to the recorder and dropping the
            // rest, until the state reads LAUNCHED.
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                if (started.getComponent() != null && MotionMonitorService.class.getName().equals(started.getComponent().getClassName())) {
                    recorder.onStartCommand(started, 0, 1);
                }
            }
            return binder.getState() == MotionMonitorService.State.LAUNCHED.ordinal();
        });
        final long startWall = System.currentTimeMillis();
        final long startNanos = SystemClock.elapsedRealtimeNanos();
        // Ten seconds of fixes and bounce before the icons, fields and path are checked.
        for (int second = 0; second < 10; second++) {
            runOneSecond(second, startWall, startNanos);
        }
        // Pause, resume and end each show a shape of their own.
        Field icon = FloatingActionButton.class.getDeclaredField("iconDrawable");
        icon.setAccessible(true);
        Bitmap pause = drawn((Drawable) icon.get(screen.findViewById(R.id.fragment_map_gps_pause_button)));
        Bitmap resume = drawn((Drawable) icon.get(screen.findViewById(R.id.fragment_map_gps_resume_button)));
        Bitmap end = drawn((Drawable) icon.get(screen.findViewById(R.id.action_end)));
        // Any two identical bitmaps fail the test.
        assertFalse(pause.sameAs(resume) || pause.sameAs(end) || resume.sameAs(end));
        // Each value on the Stats page fits its place, its caption with it.
        ViewGroup fields = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.fragment_motion_processor_fields_container)).getChildAt(0);
        for (int i = 0; i < fields.getChildCount(); i++) {
            DetailedValue value = (DetailedValue) fields.getChildAt(i);
            // A value passes only if its caption is shown, the caption ends no lower than the
            // value, and the value ends no lower than the container.
            assertTrue(value.getDescriptionView().isShown()
                    && bottom(value.getDescriptionView()) <= bottom(value) && bottom(value) <= bottom(fields));
        }
        // the screen's map (the stand-in map shows no lines) keeps the path it draws
        Field mapField = MotionProcessorActivity.class.getDeclaredField("mMapContainer");
        // mMapContainer is private, so reflection is the way to reach the path the screen kept.
        mapField.setAccessible(true);
        MapContainer map = (MapContainer) mapField.get(screen);
        // The saved file is read as Smile-encoded JSON; each entry is an array whose first element
        // is compared as a long.
        JsonNode drawn = ObjectMapperProvider.getSharedSmileInstance().readTree(new File(map.saveMapPathToFile()));
        assertTrue(drawn.size() > 0);
        for (int i = 1; i < drawn.size(); i++) {
            // First elements must strictly increase, so a fix added a second time repeats or
            // lowers a value and fails here.
            assertTrue("fix drawn again", drawn.get(i).get(0).asLong() > drawn.get(i - 1).get(0).asLong());
        }
        // the settings gear opens the value layouts, whose button opens the screen that customizes them
        screen.findViewById(R.id.activity_motion_processor_settings).performClick();
        SelectCustomGpsScreensActivity layouts = follow(screen, SelectCustomGpsScreensActivity.class);
        // From the value layouts screen, its customize button must open
        // CustomizeGpsScreensActivity.
        layouts.findViewById(R.id.select_custom_gps_customize_button).performClick();
        follow(layouts, CustomizeGpsScreensActivity.class);
    }

    @Test
    public void recordsARunFromGpsFixes() throws Exception {
        ActivityDefinition running = ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run");
        // A live check-in for the current user from the run definition, handed to the start
        // command as the run being recorded.
        CheckIn initial = APIObjectUtils.createCheckInWithCurrentUserId(running);
        initial.setLive(true);
        // This start comes through onStartCommand with MotionMonitorParameters, not through a
        // screen, so there is no started-service queue to drain.
        recorder.onStartCommand(new Intent()
                .putExtra(MotionMonitorService.ACTION_PARAMETER_ACTION_TYPE, MotionMonitorService.ACTION_START_ARGUS_MOTION_PROCESSOR)
                .putExtra(MotionMonitorService.ACTION_PARAMETER_MOTION_MONITOR_PARAMETERS, new MotionMonitorParameters(true, false, false, initial)), 0, 1);
        IMotionMonitorService binder = IMotionMonitorService.Stub.asInterface(recorder.onBind(new Intent()));
        waitFor(() -> binder.getState() == MotionMonitorService.State.LAUNCHED.ordinal());

        // 3 m/s due north, one fix a second for a minute: about 180 m. The fixes' times and the
        // accelerometer's both run on the test's clock, a second a round.
        final long startWall = System.currentTimeMillis();
        final long startNanos = SystemClock.elapsedRealtimeNanos();
        for (int second = 0; second < 60; second++) {
            // Pause and resume are sent back to back at second 30, so no fix falls between them
            // and fixes keep coming for all 60 seconds.
            if (second == 30) {
                action(MotionMonitorService.ACTION_PAUSE_ARGUS_MOTION_PROCESSOR);
                action(MotionMonitorService.ACTION_RESUME_ARGUS_MOTION_PROCESSOR);
            }
            runOneSecond(second, startWall, startNanos);
        }
        // deliverStartedIntents only has to return a non-negative value; it is called to hand
        // queued intents to the sync service before run() queries it.
        waitFor(() -> deliverStartedIntents(sync) >= 0 && run() != null);

        // Stop is sent only after the live run has reached the sync service.
        action(MotionMonitorService.ACTION_STOP_ARGUS_MOTION_PROCESSOR);
        // The wait ends once the single run is no longer live and carries a path under either
        // property name.
        waitFor(() -> deliverStartedIntents(sync) >= 0 && run() != null && !Boolean.TRUE.equals(run().getLive())
                && (run().containsProperty("path") || run().containsProperty("#path")));
        ICheckIn recorded = run();
        assertFalse(Boolean.TRUE.equals(recorded.getLive()));
        // Sixty fixes 3 m apart span 59 × 3 = 177 m from first to last; the check only requires
        // more than 100.
        assertTrue("distance " + recorded.getDistance(), recorded.getDistance() != null && recorded.getDistance() > 100);
        assertTrue(recorded.containsProperty("path") || recorded.containsProperty("#path"));
    }

    @Test
    public void aStepUpdateBeforeTheRunHasCaloriesKeepsTheCaloriesTile() throws Exception {
        // steps come in while the just-started run has no calories yet: the calories tile keeps showing 0
        ActivityDefinition running = ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run");
        CheckIn started = APIObjectUtils.createCheckInWithCurrentUserId(running);
        started.setLive(true);
        // The calories decorator dresses a fresh tile with metric units before any update reaches
        // it.
        DetailedViewDecorator calories = TextViewDecoratorsFactory.getInstance().getDecorator("calories");
        DetailedValue tile = new DetailedValue(app);
        calories.decorate(app, tile, UnitsType.METRIC);
        // Twelve steps, an empty detail array, and a check-in on which no calories were ever set.
        calories.onNewMotionProcessorStepCounterDetails(tile, 12, new MotionProcessorStepCounterDetail[0], started);
        assertEquals("0", String.valueOf(tile.getValueView().getText()));
    }
}
