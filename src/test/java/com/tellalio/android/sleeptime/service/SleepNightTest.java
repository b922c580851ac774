/*
 * Robolectric drives a night through the sleep-time service. The clock's start handler issues the
 * service intent and the night-screen intent. The test builds the service itself, finds its
 * motion-sensor looper, and hooks up its binder. It then feeds accelerometer events on that looper
 * while moving the shadow clock forward. Both tests share this setup. The first then holds Stop on
 * the night screen, drains the started intents to reach the check-in sync, checks the sleep
 * report, and opens the report's details screen against a stub server. The second checks only when
 * the alarm starts ringing.
 */
package com.tellalio.android.sleeptime.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tellalio.android.TestSupport;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.sleeptime.DefaultOnFragmentClockStartClickHandler;
import com.tellalio.android.sleeptime.NightActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.SensorEventBuilder;

import stubserver.StubServer;

/**
 * A night from the clock's start to the sleep report and its details screen. The phone lies
 * face up on the mattress; the test is the accelerometer, and the sleep-time code runs on the
 * emulated clock so that a night passes in seconds.
 */
@RunWith(RobolectricTestRunner.class)
// One sandbox (same instrumented packages) for every test that reaches the native sleep-algorithm
// library: a JVM links a native library to one class loader only. The instrumented packages run on
// Robolectric's clock (System.currentTimeMillis/nanoTime), so that a night or a measurement passes
// in seconds.
@Config(instrumentedPackages = {"com.tellalio.android.instantheartrate.dsp", "com.tellalio.android.sleeptime.service"})
public class SleepNightTest {

    private static final long MINUTE = 60_000L;
    // Five events per simulated second, so each fed minute is 300 events.
    private static final int HZ = 5;

    private Application app;
    private ShadowSensorManager sensors;
    private SleepTimeService service;
    private ISleepTimeService binder;
    // This is set only in startNight; lie and idleService post to it and idle it, so every test
    // must call startNight first.
    private Looper serviceLooper;
    // This keeps the night-screen intent from startNight so that the first test can open that
    // screen later.
    private Intent nightIntent;
    // A fixed seed makes the sensor noise, and so the detected phases, the same on every run.
    private final Random random = new Random(3);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The shadow clock is pinned to the current time; lie advances it from here.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // An accelerometer is registered so the service finds one when it asks the sensor manager.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Every media source reports 3000 ms, so any sound the service prepares works without a
        // real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A sticky battery broadcast at 90 of 100 while charging is what any battery query during
        // the night reads.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    // The started-service queue is drained, skipping intents with no component or another class,
    // until one for the given service turns up. Skipped intents are consumed, and the assert fails
    // if the queue runs dry.
    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null || !service.getName().equals(intent.getComponent().getClassName())));
        assertNotNull(service.getName(), intent);
        return intent;
    }

    /** Starts a night the way the clock's Start button does, with the wake-up time given. */
    private void startNight(long wakeUpTime, int wakeUpPhase) throws Exception {
        UserProfile profile = new UserProfile();
        profile.setWakeUpPhase(wakeUpPhase);
        // The handler both starts the service and opens the night screen; the two intents are
        // taken from the queue next.
        new DefaultOnFragmentClockStartClickHandler().onFragmentClockStartClick(app, null, wakeUpTime, profile);

        Intent start = nextStartedService(SleepTimeService.class);
        nightIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(NightActivity.class.getName(), nightIntent.getComponent().getClassName());

        // Loopers are snapshotted before create(), so the service's motion-sensor thread is
        // recognised as a new looper with that thread name.
        Collection<Looper> before = new ArrayList<>(ShadowLooper.getAllLoopers());
        // Only create() runs here; the start command waits until the binder is set up.
        ServiceController<SleepTimeService> controller = Robolectric.buildService(SleepTimeService.class, start).create();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!before.contains(looper) && "MotionSensorServiceThread".equals(looper.getThread().getName())) {
                serviceLooper = looper;
            }
        }
        service = controller.get();
        IBinder serviceBinder = service.onBind(start);
        binder = ISleepTimeService.Stub.asInterface(serviceBinder);
        // Later bindService calls for this component, such as the night screen's, receive this
        // same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SleepTimeService.class), serviceBinder);
        controller.startCommand(0, 1);
        idleService();
        // The binder reports state as an int, hence the comparison by ordinal.
        assertEquals(SleepTimeService.State.LAUNCHED.ordinal(), binder.getState());
    }

    private void idleService() {
        // The service looper is idled first, so that work it posts to the main looper also runs in
        // the same call.
        shadowOf(serviceLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds the given minutes of samples; movement in g, in bursts of five seconds. */
    private void lie(int minutes, double movement) {
        // Each minute is posted and idled on its own, so the service finishes that minute's work
        // before the next one starts.
        for (int m = 0; m < minutes; m++) {
            new Handler(serviceLooper).post(() -> {
                for (int i = 0; i < 60 * HZ; i++) {
                    // Each event moves the clock by 1000 / 5 = 200 ms, so 300 events make exactly
                    // one minute.
                    SystemClock.setCurrentTimeMillis(clock() + 1000 / HZ);
                    // i / 25 counts five-second blocks, and every third block moves. That gives 5
                    // s at the given g and 10 s at 0.002 g, which is also the level used
                    // throughout when movement is 0.
                    double g = movement > 0 && (i / (HZ * 5)) % 3 == 0 ? movement : 0.002;
                    // Values are in m/s², with 9.81 on z for a phone lying face up; the timestamp
                    // follows the shadow elapsed-realtime clock.
                    SensorEvent event = SensorEventBuilder.newBuilder()
                            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                            .setTimestamp(SystemClock.elapsedRealtimeNanos())
                            .setValues(new float[] {
                                    (float) (9.81 * g * random.nextGaussian()),
                                    (float) (9.81 * g * random.nextGaussian()),
                                    (float) (9.81 * (1 + g * random.nextGaussian()))})
                            .build();
                    sensors.sendSensorEventToListeners(event);
                }
            });
            idleService();
        }
    }

    private static long clock() {
        // This reads the same shadow clock that SystemClock.setCurrentTimeMillis sets.
        return ShadowSystem.currentTimeMillis();
    }

    @Test
    public void aNightFromTheClockToTheSleepReport() throws Exception {
        long start = clock();
        // The wake-up time is 85 minutes away and the phase is 30, giving a window from minute 55
        // to 85. The 60 still minutes end at minute 75, well inside the window, and the alarm only
        // rings once the light stretch moves.
        startNight(start + 85 * MINUTE, 30);

        lie(15, 0.08);   // falling asleep: restless, before the wake-up window
        // State 0 means the alarm is not ringing after 15 restless minutes before the window.
        assertEquals(0, binder.getAudioPlayerState());
        lie(60, 0);      // deep sleep
        lie(5, 0.02);    // light sleep inside the window: the alarm rings early
        assertEquals(1, binder.getAudioPlayerState());
        // The time of ringing is kept to compare with firstAlarmRingTime within five minutes.
        long rang = clock();

        // a note from the night screen reaches the check-in through the service's binder
        binder.updateCheckInSocialData("slept well", null, 0);
        // Idling delivers the note to the check-in before the night is stopped.
        idleService();

        // the night screen, bound to the service, ringing: holding Stop for two seconds ends the night
        NightActivity nightScreen = Robolectric.buildActivity(NightActivity.class, nightIntent).setup().get();
        idleService();
        View stopButton = nightScreen.findViewById(R.id.a_night_done);
        // A DOWN with no UP keeps the button held; idling 3 s passes the two-second hold.
        stopButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(nightScreen.isFinishing());
        Intent stop;
        // Earlier SleepTimeService intents are skipped until the one whose ActionType is the stop
        // action.
        do {
            stop = nextStartedService(SleepTimeService.class);
        } while (!SleepTimeService.ACTION_STOP_SLEEP_TIME.equals(stop.getStringExtra("ActionType")));
        // The stop intent is handed straight to the built service with start id 2.
        service.onStartCommand(stop, 0, 2);
        idleService();
        assertEquals(SleepTimeService.State.IDLE.ordinal(), binder.getState());

        Intent sync;
        do {
            // Sync intents without the file URI extra are skipped; the report arrives in the one
            // with a file.
            sync = nextStartedService(CheckInsSyncService.class);
        } while (!sync.hasExtra("CHECK INS FILE URI KEY"));
        assertEquals("INSERT", sync.getStringExtra("ACTION TYPE"));
        ICheckIn checkIn = CheckInsSyncService.readCheckInsFromFile((Uri) sync.getParcelableExtra("CHECK INS FILE URI KEY"))[0];
        assertEquals("sleepreport", checkIn.getType());
        assertEquals("slept well", checkIn.getNote());
        @SuppressWarnings("unchecked")
        Map<String, Object> report = (Map<String, Object>) checkIn.getProperty("sleepreport");
        assertNotNull(report);
        double awake = ((Number) report.get("awakeDuration")).doubleValue();
        double light = ((Number) report.get("lightDuration")).doubleValue();
        double deep = ((Number) report.get("deepDuration")).doubleValue();
        // 15 + 60 + 5 = 80 minutes, within 5 seconds.
        assertEquals(80 * 60, awake + light + deep, 5);
        assertTrue("deep " + deep, deep > 50 * 60);
        // The 15 restless minutes must count as awake; some of the light stretch may too.
        assertTrue("awake " + awake, awake >= 10 * 60 && awake <= 25 * 60);
        assertEquals(((Number) report.get("firstAlarmRingTime")).longValue(), rang, 5 * MINUTE);
        // For example, 80 minutes with 15 awake gives 100 × 65 / 80 = 81.25.
        assertEquals(100.0 * (awake + light + deep - awake) / (awake + light + deep),
                ((Number) report.get("efficiency")).doubleValue(), 0.01);

        // the night ends on its details screen, with the sleep graph
        Intent details;
        // Started activities are drained until the details screen's intent appears; null ends the
        // loop and fails the next assert.
        do {
            details = shadowOf(app).getNextStartedActivity();
        } while (details != null && !CheckinDetailActivity.class.getName().equals(details.getComponent().getClassName()));
        assertNotNull(details);
        // The stub server is up before the details screen is built and is stopped after the
        // checks.
        StubServer server = TestSupport.startServer();
        Activity detailsScreen = Robolectric.buildActivity(CheckinDetailActivity.class, details).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View graph = detailsScreen.findViewById(R.id.fragment_bar_graph_view);
        assertNotNull(graph);
        assertTrue(graph.isShown());
        assertEquals("Generate monthly report", String.valueOf(((android.widget.Button) detailsScreen.findViewById(R.id.generate_report)).getText()));
        server.stop();
    }

    @Test
    public void wakeFlagRingsOnlyInsideTheWakeUpWindow() throws Exception {
        long start = clock();
        // With a wake-up 60 minutes away and a phase of 20, the window is minutes 40 to 60. Thirty
        // restless minutes end before it, ten still minutes reach minute 40, and three restless
        // minutes inside the window must ring.
        startNight(start + 60 * MINUTE, 20);  // window: minutes 40 to 60
        lie(30, 0.08);
        assertEquals("restless before the window", 0, binder.getAudioPlayerState());
        lie(10, 0);
        lie(3, 0.08);
        assertEquals("restless inside the window", 1, binder.getAudioPlayerState());
    }
}
