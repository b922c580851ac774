/*
 * Checks OptionsFragment with three option rows of different kinds: a switch, a number with a unit
 * converter, and a choice from a list. The rows are added before the fragment is attached to a
 * plain activity. A listener collects each reported change as an array of option id, old value and
 * new value. The test then checks the displayed text, a user click, a value set from code, the
 * values read back by id, and disabling an option.
 */
package com.tellalio.android.argus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.units_converts.SIUnitPassThroughConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The options rows: values shown, the user's changes reported with old and new value, values
 * read back by option id, and disabled options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionsFragmentTest {

    /**
     * The ids under which each option is added, changed and read back.
     */
    private static final int SWITCH = 1, NUMBER = 2, CHOICE = 3;

    @Test
    public void optionsShowTheirValuesAndReportChanges() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final OptionsFragment fragment = new OptionsFragment();
        // The final false is the switch's starting value; the click below reports a change from
        // false to true.
        fragment.addOptionWithSwitchValue(SWITCH, true, false, "Vibrate", false);
        fragment.addOptionWithNumberValue(NUMBER, true, false, "Weight", 70.0, 80.0, 1.0, 300.0, 10, null,
                new SIUnitPassThroughConverter("kg"), null, null);
        // 1 is the selected index into the list, and getOptions later returns that index, not the
        // text "metric".
        fragment.addOptionWithChoiceValue(CHOICE, true, false, "Units", 1, Arrays.<CharSequence>asList("imperial", "metric"));
        // commitNow attaches the fragment at once, so getView below already returns its views.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        final List<Object[]> changes = new ArrayList<>();
        // Records every change the listener reports, to count them and check their values.
        fragment.setOnOptionValueChangeListener(new OptionsFragment.OnOptionValueChangeListener() {
            @Override
            public void onOptionValueChanged(OptionsFragment f, int optionId, Object fromValue, Object toValue) {
                changes.add(new Object[]{optionId, fromValue, toValue});
            }

            @Override
            public boolean onOptionValueLaunchUri(OptionsFragment f, int optionId, Uri launchUri) {
                // Returning false leaves launch URIs unhandled; no option here has a URI.
                return false;
            }
        });

        final View root = fragment.getView();
        // The number row shows 70.0 with the unit "kg" from SIUnitPassThroughConverter.
        assertEquals("70.0 kg", ((TextView) root.findViewById(R.id.action_option)).getText().toString());

        final View switchRow = root.findViewById(R.id.option_switch_container_id);
        // Clicking the row container toggles the switch inside it and reports the change.
        switchRow.performClick();
        assertTrue(((SwitchCompat) switchRow.findViewById(R.id.switch_compat)).isChecked());
        assertEquals(1, changes.size());
        assertEquals(Arrays.asList(SWITCH, false, true), Arrays.asList(changes.get(0)));

        // Setting a value from code does not call the listener, so the count below stays 1.
        fragment.setOptionValue(NUMBER, 72.5);
        // The options map each id to its current value: a Boolean, a Double and an Integer index.
        final Map<Integer, Object> options = fragment.getOptions();
        assertEquals(true, options.get(SWITCH));
        assertEquals(72.5, options.get(NUMBER));
        assertEquals(1, options.get(CHOICE));
        assertEquals(1, changes.size());

        fragment.setOptionEnabled(SWITCH, false);
        // Disabling the option disables the switch widget in its row.
        assertFalse(switchRow.findViewById(R.id.switch_compat).isEnabled());
    }
}
