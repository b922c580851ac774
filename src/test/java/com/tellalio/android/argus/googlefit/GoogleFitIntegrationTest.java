package com.tellalio.android.argus.googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.instantheartrate.IhrPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * D11: the Google Fit screen shows whether pulse readings go to Google Fit and turns that off.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitIntegrationTest {

    @Test
    public void showsTheIntegrationAndTurnsItOff() {
        IhrPreferencesManager.setGoogleFitIntegrationEnabled(true);
        GoogleFitIntegrationActivity activity = Robolectric.buildActivity(GoogleFitIntegrationActivity.class).setup().get();
        SwitchCompat integration = (SwitchCompat) activity.findViewById(R.id.google_fit_integration_switch);
        TextView status = (TextView) activity.findViewById(R.id.google_fit_integration_status);
        assertTrue(integration.isChecked());
        assertEquals(activity.getString(R.string.google_fit_integration_status_connected), status.getText().toString());

        integration.performClick();

        assertFalse(new GoogleFitServiceImpl().integrationEnabled());
        assertEquals(activity.getString(R.string.google_fit_integration_status_disconnected), status.getText().toString());
    }
}
