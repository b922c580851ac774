/*
 * Places the step counter widget through Robolectric's AppWidgetManager shadow, which leads the
 * provider to start its update service. The test finds that service's intent and runs the service
 * by hand. It then sends a 2500-step broadcast for day 1 with the step count permission and
 * advances the main looper. Finally it reads the widget's current views: the count text and the
 * goal ring bitmap, sampled at its top and bottom. Native graphics mode gives the ring bitmap real
 * pixels to sample.
 */
package com.tellalio.android.argus.app_widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.tracking.steps.StepCounterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * The home-screen widget shows today's steps from the step counter's broadcast and draws the
 * ring toward the 10 000-step goal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StepCounterWidgetTest {

    private Application app;
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granting the permission the broadcast is sent with, plus location and the activity
        // tracker state permission, lets the service's receivers get the broadcast sent later.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                StepCounterService.BROADCAST_STEPS_COUNT_PERMISSION,
                "com.tellalio.android.argus.intents.ACTIVITY_TRACKER_STATE_CHANGED");
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager starts with no step counter, so one is added before the
        // widget is placed.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        // createWidget inflates the given layout and calls the provider's update, which starts the
        // update service the test looks for.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
                StepCounterAndActivityTrackerAppWidgetProvider.class,
                R.layout.app_widget_step_counter_and_activity_tracker);
    }

    /**
     * Fetched fresh on each call, so views read after the broadcast reflect the latest update the
     * service pushed.
     */
    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    @Test
    public void showsTodaysStepsAndGoalRing() {
        // The provider asked for the update service when the widget was placed.
        Intent serviceIntent;
        // Drains started services one at a time until the update service's intent turns up; any
        // other service is skipped, and running out fails at the null check.
        do {
            serviceIntent = shadowOf(app).getNextStartedService();
            assertNotNull("update service started", serviceIntent);
        } while (serviceIntent.getComponent() == null || !StepCounterAndActivityTrackerAppWidgetUpdateService.class
                .getName().equals(serviceIntent.getComponent().getClassName()));
        // Creates the service and delivers the provider's intent to it with flags 0 and start id
        // 1, as the system would on start.
        ServiceController<StepCounterAndActivityTrackerAppWidgetUpdateService> service =
                Robolectric.buildService(StepCounterAndActivityTrackerAppWidgetUpdateService.class, serviceIntent)
                        .create().startCommand(0, 1);

        Intent steps = new Intent(StepCounterService.BROADCAST_STEPS_COUNT_ACTION)
                .putExtra(StepCounterService.EXTRA_KEY_STEPS_COUNT, 2500)
                .putExtra(StepCounterService.EXTRA_KEY_DAY, 1L)
                .putExtra(StepCounterService.EXTRA_KEY_TIMESTAMP, System.currentTimeMillis());
        app.sendBroadcast(steps, StepCounterService.BROADCAST_STEPS_COUNT_PERMISSION);
        // Delivery happens on the main looper, so it is idled for a second of clock time before
        // the widget's views are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TextView count = (TextView) widget().findViewById(R.id.text_view_steps_count);
        assertEquals("2500", count.getText().toString());

        // A quarter of the goal: the ring's top point (12 o'clock) is drawn in the progress
        // colour, its bottom point (6 o'clock) only in the ring colour.
        ImageView ring = (ImageView) widget().findViewById(R.id.image_view_goal_completion);
        Bitmap bitmap = ((BitmapDrawable) ring.getDrawable()).getBitmap();
        int progressColor = app.getResources().getColor(R.color.app_widget_step_counter_goal_progress);
        int stroke = app.getResources().getDimensionPixelOffset(R.dimen.app_widget_step_counter_goal_progress_stroke);
        // 2500 of a 10000-step goal is a quarter, so the arc covers the top of the ring but not
        // the bottom. Both points sit half a stroke in from the edge, in the middle of the stroke.
        // The top one is one pixel right of the centre column.
        int centre = bitmap.getWidth() / 2;
        assertEquals(progressColor, bitmap.getPixel(centre + 1, stroke / 2));
        assertEquals(false, bitmap.getPixel(centre, bitmap.getHeight() - 1 - stroke / 2) == progressColor);

        // Destroying the service ends it within this test instead of leaving it running into the
        // next one.
        service.destroy();
    }
}
