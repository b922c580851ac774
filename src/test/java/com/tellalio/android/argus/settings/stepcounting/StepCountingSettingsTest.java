/*
 * Robolectric tests of the step counting settings screen, which find rows by their displayed title
 * rather than by id. One test starts with counting off and checks that the counting switch cannot
 * be turned on here. It then turns the notification switch off and expects the stored flag and a
 * broadcast to the step counter saying the notification is hidden. The other test checks that the
 * walking and running stride rows become enabled as soon as the automatic stride switch is
 * clicked, with no looper idling in between.
 */
package com.tellalio.android.argus.settings.stepcounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.settings.SharedPreferencesHelper;
import com.tellalio.android.argus.tracking.steps.StepCounterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Step counting settings: the notification switch is stored and told to the step counter; step
 * counting cannot be switched on where the phone has no step counter; the stride rows follow the
 * automatic stride switch.
 */
@RunWith(RobolectricTestRunner.class)
public class StepCountingSettingsTest {

    /**
     * Depth-first search for the switch in the row titled with the given text. Because
     * findViewById on an outer group returns the first name and the first switch anywhere below
     * it, the two are accepted only when they share a parent, that is, sit in one row. Otherwise
     * each child is searched in turn. Returns null if no row matches.
     */
    private static SwitchCompat switchNamed(View view, CharSequence name) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            TextView title = (TextView) group.findViewById(R.id.text_view_name);
            View toggle = group.findViewById(R.id.switch_compat);
            if (title != null && toggle != null && title.getParent() == toggle.getParent() && name.toString().contentEquals(title.getText())) {
                return (SwitchCompat) toggle;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                SwitchCompat found = switchNamed(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The name of an option's row, which shows whether the row is enabled. */
    private static TextView rowNamed(View view, CharSequence name) {
        // A node matches only if it is a TextView carrying the row-name id and showing exactly the
        // given text. Otherwise children are searched depth first, and the first match wins, or
        // null when there is none.
        if (view instanceof TextView && view.getId() == R.id.text_view_name && name.toString().contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = rowNamed(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void notificationSwitchIsBroadcastAndCountingNeedsAStepCounter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stored flag is reset to off so the refusal below is measured from a known start.
        SharedPreferencesHelper.setStepCountingEnabled(false);
        StepCountingSettingsActivity activity = Robolectric.buildActivity(StepCountingSettingsActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        CharSequence notification = activity.getText(R.string.activity_settings_step_counting_notification);
        CharSequence counting = activity.getText(R.string.activity_settings_step_counting);
        // Rows appear after setup. The loop runs up to 100 rounds of idling the main looper and
        // sleeping 20 ms, about two seconds, and stops as soon as the counting switch exists.
        for (int i = 0; i < 100 && switchNamed(root, counting) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // No step counter on this phone: switching counting on is refused.
        switchNamed(root, counting).performClick();
        // Idling lets any posted reaction to the click run before both the stored flag and the
        // switch are checked to be off.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SharedPreferencesHelper.isStepCountingEnabled());
        assertFalse(switchNamed(root, counting).isChecked());

        // The flag is set on first, so the click below is expected to turn it off.
        SharedPreferencesHelper.setStepCountingNotificationEnabled(true);
        SwitchCompat notify = switchNamed(root, notification);
        // The switch is enabled by hand before the click, so the click reaches it whatever state
        // the screen left it in.
        notify.setEnabled(true);
        notify.performClick();
        assertFalse(SharedPreferencesHelper.isStepCountingNotificationEnabled());
        // Only the last broadcast is checked. It must carry the visibility-changed action and the
        // visible extra set to false; with hasExtra and a default of true, a missing extra fails
        // as well.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(StepCounterService.BROADCAST_STEP_NOTIFICATION_VISIBILITY_CHANGED, last.getAction());
        assertTrue(last.hasExtra(StepCounterService.STEP_NOTIFICATION_VISIBLE));
        assertFalse(last.getBooleanExtra(StepCounterService.STEP_NOTIFICATION_VISIBLE, true));
    }

    @Test
    public void strideRowsFollowTheAutomaticSwitchAtOnce() throws Exception {
        StepCountingSettingsActivity activity = Robolectric.buildActivity(StepCountingSettingsActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        CharSequence automatic = activity.getText(R.string.activity_settings_option_automatic_stride_calculation_title);
        for (int i = 0; i < 100 && switchNamed(root, automatic) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Before the click, the walking stride row shows as disabled.
        assertFalse(rowNamed(root, activity.getText(R.string.activity_settings_option_walking_stride_length_title)).isEnabled());

        // No looper idling follows this click, so the rows must change within the click itself.
        switchNamed(root, automatic).performClick();

        assertTrue(rowNamed(root, activity.getText(R.string.activity_settings_option_walking_stride_length_title)).isEnabled());
        assertTrue(rowNamed(root, activity.getText(R.string.activity_settings_option_running_stride_length_title)).isEnabled());
    }
}
