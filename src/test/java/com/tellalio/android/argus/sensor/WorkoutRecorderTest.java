package com.tellalio.android.argus.sensor;

import static com.tellalio.android.TestSupport.deliverStartedIntents;
import static com.tellalio.android.TestSupport.signUp;
import static com.tellalio.android.TestSupport.startServer;
import static com.tellalio.android.TestSupport.syncService;
import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import stubserver.StubServer;

/**
 * B5: the workout recorder records a run from GPS fixes (Robolectric's location manager) and the
 * accelerometer through the motion processor; pause and resume keep it going, and when it stops the run is a finished
 * check-in with its distance in the sync service.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutRecorderTest {
    private Application app;
    private StubServer server;
    private CheckInsSyncService sync;
    private MotionMonitorService recorder;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        Session session = signUp("recorder@example.com");
        // GPS through the platform's location manager (there are no Play services here)
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(session));
        profile.setLocationClientType(LocationClientType.NATIVE);
        UserProfileManager.setLoggedUserProfile(profile);
        sync = syncService();
        // The sync service's binder answers with the profile it retrieved at an earlier ask, as the
        // app's screens make them: asks until it has this one, which the recorder then gets.
        CheckInsSyncServiceBinder[] bound = new CheckInsSyncServiceBinder[1];
        app.bindService(new Intent(app, CheckInsSyncService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (CheckInsSyncServiceBinder) binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        waitFor(() -> bound[0] != null && bound[0].getUserProfile() != null
                && bound[0].getUserProfile().getLocationClientType(null) == LocationClientType.NATIVE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        recorder = Robolectric.buildService(MotionMonitorService.class).create().get();
    }

    @After
    public void tearDown() {
        recorder.onDestroy();
        sync.onDestroy();
        server.stop();
    }

    private void action(String action) {
        recorder.onStartCommand(new Intent().putExtra(MotionMonitorService.ACTION_PARAMETER_ACTION_TYPE, action), 0, 1);
    }

    private ICheckIn run() {
        CheckInsCursor cursor = sync.queryCheckInsByType("activity", "run");
        try {
            return cursor.getCount() == 1 ? new CheckIn(cursor.getObjectAtPosition(0).getPrimaryValues(), cursor.getObjectAtPosition(0).getSecondaryValues()) : null;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void recordsARunFromGpsFixes() throws Exception {
        ActivityDefinition running = ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "run");
        CheckIn initial = APIObjectUtils.createCheckInWithCurrentUserId(running);
        initial.setLive(true);
        recorder.onStartCommand(new Intent()
                .putExtra(MotionMonitorService.ACTION_PARAMETER_ACTION_TYPE, MotionMonitorService.ACTION_START_ARGUS_MOTION_PROCESSOR)
                .putExtra(MotionMonitorService.ACTION_PARAMETER_MOTION_MONITOR_PARAMETERS, new MotionMonitorParameters(true, false, false, initial)), 0, 1);
        IMotionMonitorService binder = IMotionMonitorService.Stub.asInterface(recorder.onBind(new Intent()));
        waitFor(() -> binder.getState() == MotionMonitorService.State.LAUNCHED.ordinal());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // 3 m/s due north, one fix a second for a minute: about 180 m. The fixes' times and the
        // accelerometer's both run on the test's clock, a second a round.
        final long startWall = System.currentTimeMillis();
        final long startNanos = SystemClock.elapsedRealtimeNanos();
        for (int second = 0; second < 60; second++) {
            if (second == 30) {
                action(MotionMonitorService.ACTION_PAUSE_ARGUS_MOTION_PROCESSOR);
                action(MotionMonitorService.ACTION_RESUME_ARGUS_MOTION_PROCESSOR);
            }
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(46.0 + second * 3 / 111195.0);
            fix.setLongitude(14.5);
            fix.setAccuracy(2);
            fix.setSpeed(3);
            fix.setAltitude(300);
            fix.setTime(startWall + second * 1000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            // a runner's bounce, 50 samples a second, delivered on the thread the recorder listens on
            for (SensorEventListener listener : sensors.getListeners()) {
                if (listener instanceof Handler) {
                    for (int sample = 0; sample < 50; sample++) {
                        double t = second + sample / 50.0;
                        float vertical = (float) (9.81 + 6 * Math.sin(2 * Math.PI * 2.8 * t));
                        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {0.3f, vertical, 1.2f})
                                .setTimestamp(startNanos + (second * 50L + sample) * 20_000_000L).build();
                        ((Handler) listener).post(() -> listener.onSensorChanged(event));
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        waitFor(() -> deliverStartedIntents(sync) >= 0 && run() != null);

        action(MotionMonitorService.ACTION_STOP_ARGUS_MOTION_PROCESSOR);
        waitFor(() -> deliverStartedIntents(sync) >= 0 && run() != null && !Boolean.TRUE.equals(run().getLive())
                && (run().containsProperty("path") || run().containsProperty("#path")));
        ICheckIn recorded = run();
        assertFalse(Boolean.TRUE.equals(recorded.getLive()));
        assertTrue("distance " + recorded.getDistance(), recorded.getDistance() != null && recorded.getDistance() > 100);
        assertTrue(recorded.containsProperty("path") || recorded.containsProperty("#path"));
    }
}
