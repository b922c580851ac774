/*
 * Checks the Google Fit settings screen and the step counter. The integration flag in
 * IhrPreferencesManager is shared state that both the activity and GoogleFitServiceImpl read, and
 * each test sets it first. Turning the switch off or on must change the status text and the flag
 * as a new service instance reads it. The second test then starts a StepCounterGoogleFit, waits
 * for its first total, inserts steps into Google Fit history, and waits for the total to grow by
 * that amount.
 */
package com.tellalio.android.argus.googlefit;

import static com.tellalio.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.tracking.steps.interfaces.StepCounterGoogleFit;
import com.tellalio.android.instantheartrate.IhrPreferencesManager;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * The Google Fit screen shows whether pulse readings go to Google Fit, connects and turns that
 * off; the step counter reads Google Fit's steps.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitIntegrationTest {

    @Test
    public void showsTheIntegrationAndTurnsItOff() {
        // The flag must be set before the activity is built, because the switch and status are
        // read from it during setup.
        IhrPreferencesManager.setGoogleFitIntegrationEnabled(true);
        GoogleFitIntegrationActivity activity = Robolectric.buildActivity(GoogleFitIntegrationActivity.class).setup().get();
        SwitchCompat integration = (SwitchCompat) activity.findViewById(R.id.google_fit_integration_switch);
        TextView status = (TextView) activity.findViewById(R.id.google_fit_integration_status);
        assertTrue(integration.isChecked());
        // The status text comes from resources, so the test does not depend on the language of the
        // copy.
        assertEquals(activity.getString(R.string.google_fit_integration_status_connected), status.getText().toString());

        integration.performClick();

        // A new service instance reports the flag as off, so the click stored the change outside
        // the activity.
        assertFalse(new GoogleFitServiceImpl().integrationEnabled());
        assertEquals(activity.getString(R.string.google_fit_integration_status_disconnected), status.getText().toString());
    }

    @Test
    public void connectsAndItsStepsReachTheStepCounter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both permissions before the switch is clicked, so the connect path runs with them
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.BODY_SENSORS);
        IhrPreferencesManager.setGoogleFitIntegrationEnabled(false);
        GoogleFitIntegrationActivity activity = Robolectric.buildActivity(GoogleFitIntegrationActivity.class).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.google_fit_integration_status);
        activity.findViewById(R.id.google_fit_integration_switch).performClick();
        // Connecting finishes through main-looper callbacks, so the looper is run before the
        // status is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.google_fit_integration_status_connected), status.getText().toString());
        assertTrue(new GoogleFitServiceImpl().integrationEnabled());

        // A one-element array lets the lambda write the total; -1 means no callback has happened
        // yet.
        long[] counted = {-1};
        StepCounterGoogleFit counter = new StepCounterGoogleFit(app, 100);
        // The callback receives a source, a timestamp and the running step sum, and only the sum
        // is kept.
        counter.start((source, timestamp, stepsSum) -> counted[0] = stepsSum);
        shadowOf(Looper.getMainLooper()).idle();
        // the client connects and answers on the main looper
        waitFor(() -> {
            // Each poll asks for a new reading, because the counter reports only when triggered.
            // The first total equals the 100 given to the constructor.
            counter.forceTrigger();
            return counted[0] == 100;
        });

        // 250 steps walked into Google Fit.
        DataSet steps = DataSet.create(new DataSource.Builder().setAppPackageName(app)
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA).setType(DataSource.TYPE_RAW).build());
        DataPoint point = steps.createDataPoint();
        // 250 steps over the last minute, ending now.
        point.getValue(Field.FIELD_STEPS).setInt(250);
        point.setTimeInterval(System.currentTimeMillis() - 60000, System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        steps.add(point);
        Fitness.HistoryApi.insertData(null, steps);
        counter.forceTrigger();
        // Expects 100 + 250 = 350 once the inserted steps are read.
        waitFor(() -> counted[0] == 350);
    }
}
