package com.tellalio.android.argus.tracking.steps;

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
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.time.Duration;

import org.joda.time.DateTimeZone;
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
 * The background step counter. The device's step counter sensor (Robolectric's) reports
 * running totals since boot; the service counts today's steps from their growth, broadcasts them,
 * keeps today's steps check-in in the sync service and starts again after a boot. Also the step
 * arithmetic: the first reading only sets the offset, a reading lower than the last (a reboot)
 * adds nothing, and the day total stops at 300 000 with the issue dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StepCounterServiceTest {
    private Application app;
    private StubServer server;
    private CheckInsSyncService sync;
    private ShadowSensorManager sensors;
    private Sensor stepSensor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        signUp("stepper@example.com");
        sync = syncService();
        stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(stepSensor);
        // The service is started with an explicit intent. Idling lets it register with the step
        // sensor before any reading is sent.
        Robolectric.buildService(StepCounterService.class, new Intent(app, StepCounterService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        sync.onDestroy();
        server.stop();
    }

    /** One sensor reading (a total since boot), then one update round of the service (2 s). */
    private void walkTo(long totalSinceBoot) {
        SensorEvent event = SensorEventBuilder.newBuilder(stepSensor, new float[] {totalSinceBoot})
                .setTimestamp(System.nanoTime()).build();
        sensors.sendSensorEventToListeners(event);
        // the service saves and broadcasts at most once a second of wall-clock time
        try {
            // The real sleep makes each call cost over a second of test time.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // 2.1 s covers one 2 s update round with a margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    private int todaySteps() {
        // -1 means nothing was saved yet, which is distinct from a saved 0.
        return app.getSharedPreferences(StepCounterService.SHARED_PREF_NAME, Context.MODE_PRIVATE)
                .getInt(StepCounterService.STEPS_TODAY_COUNT_KEY, -1);
    }

    @Test
    public void stepsBecomeTodaysCountBroadcastAndCheckIn() throws Exception {
        // The first reading only sets the offset, so 1500 − 1000 = 500 steps today.
        walkTo(1000);
        walkTo(1500);
        assertEquals(500, todaySteps());

        Intent last = null;
        // The broadcast that counts is the last one with the steps action.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (StepCounterService.BROADCAST_STEPS_COUNT_ACTION.equals(broadcast.getAction())) {
                last = broadcast;
            }
        }
        assertNotNull(last);
        assertEquals(500, last.getIntExtra(StepCounterService.EXTRA_KEY_STEPS_COUNT, -1));

        // today's live steps check-in, kept under the day's own remote id (its count follows every 30 s)
        final String remoteId = APIObjectUtils.generateStepsRemoteId(
                DateUtils.countTimestampInDaysFromTimestampInMilliseconds(System.currentTimeMillis(), (DateTimeZone) null));
        waitFor(() -> {
            deliverStartedIntents(sync);
            CheckInsCursor cursor = sync.queryCheckInsByProperty("remoteid", remoteId);
            try {
                return cursor.getCount() == 1 && "steps".equals(cursor.getObjectAtPosition(0).getType())
                        && Boolean.TRUE.equals(cursor.getObjectAtPosition(0).getLive());
            } finally {
                cursor.close();
            }
        });
        // a day at rest for the default 80 kg: the MET of the step-rate polynomial at 0 (1.19165) x 80 kg x 24 h x 1.05 kcal
        CheckInsCursor today = sync.queryCheckInsByProperty("remoteid", remoteId);
        try {
            // 1.191652301433052 × 80 × 24 × 1.05 ≈ 2402.37 kcal, checked to within 0.01.
            assertEquals(1.191652301433052 * 80 * 24 * 1.05, today.getObjectAtPosition(0).getBasalCalories(), 0.01);
        } finally {
            today.close();
        }

        // after a boot the counter starts again
        new OnBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Other started services are skipped until the step counter's start request turns up.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !StepCounterService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        assertTrue(started.getBooleanExtra(StepCounterService.EXTRA_IS_LAUNCHED_AFTER_BOOT, false));
    }

    @Test
    public void dayTotalGrowsOnlyWithTheSensorsGrowthAndStopsAtTheLimit() {
        walkTo(5000);
        // The first reading of 5000 only sets the offset.
        assertEquals(0, todaySteps());
        walkTo(5200);
        assertEquals(200, todaySteps());
        // a reboot: the sensor starts from 0 again; nothing is lost or added
        walkTo(30);
        assertEquals(200, todaySteps());
        walkTo(80);
        assertEquals(250, todaySteps());
        // a broken reading far beyond a day of walking
        walkTo(80 + 400000);
        assertEquals(300000, todaySteps());
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertNotNull(dialog);
        assertEquals(StepCounterIssueDialogActivity.class.getName(), dialog.getComponent().getClassName());
    }
}
