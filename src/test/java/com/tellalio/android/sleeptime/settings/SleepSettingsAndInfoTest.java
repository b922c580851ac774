/*
 * One test covers the sleep settings screen and the sleep info screen. It checks the manual snooze
 * radio button, moves the volume seek bar and presses back. The screen must return RESULT_OK with
 * the edited profile as a parcelable extra. The info screen then shows its bottom layout, and
 * clicking get started finishes it and sets a flag in the sleep-time preferences. A second info
 * screen reads that flag and hides the layout.
 */
package com.tellalio.android.sleeptime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.sleeptime.info.SleepTimeInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sleep settings return the edited profile (snooze type, alarm volume); the sleep info
 * screen offers "get started" on the first visit only.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepSettingsAndInfoTest {

    @Test
    public void settingsReturnTheEditedProfileAndInfoShowsGetStartedOnce() {
        SleepTimeSettingsActivity settings = Robolectric.buildActivity(SleepTimeSettingsActivity.class).setup().get();
        // Idling first lets any work posted during setup run before the edits, so it cannot
        // overwrite them.
        shadowOf(Looper.getMainLooper()).idle();
        ((RadioButton) settings.findViewById(R.id.radio_button_snooze_type_manual)).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.settings_volume)).setProgress(40);
        // The result is set on the back press; there is no save button in this flow.
        settings.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        UserProfile profile = shadowOf(settings).getResultIntent().getParcelableExtra("SubSettingsActivity:UserProfile");
        // AUTOMATIC is the fallback passed to getSnoozeType; the stored MANUAL must win over it.
        assertEquals(SnoozeType.MANUAL, profile.getSnoozeType(SnoozeType.AUTOMATIC));
        // A progress of 40 must come back as a volume of 0.4.
        assertEquals(0.4, profile.getRingtoneVolume(), 1e-9);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.frame_duration).getVisibility());

        SleepTimeInfoActivity first = Robolectric.buildActivity(SleepTimeInfoActivity.class).setup().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.bottom_layout).getVisibility());
        first.findViewById(R.id.btnStarted).performClick();
        assertTrue(first.isFinishing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Sleeptime_preferences", Context.MODE_PRIVATE)
                .getBoolean("mSetSleeoTime", false));
        // The second instance reads the same preferences file, so the flag set by the first one
        // hides its bottom layout.
        SleepTimeInfoActivity later = Robolectric.buildActivity(SleepTimeInfoActivity.class).setup().get();
        assertEquals(View.GONE, later.findViewById(R.id.bottom_layout).getVisibility());
    }
}
