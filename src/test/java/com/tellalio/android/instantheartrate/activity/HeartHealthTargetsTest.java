/*
 * Robolectric tests drive the cholesterol and sodium target screens and an upgrade screen inside
 * one process. The first test types a cholesterol value and taps Done. It reads the float back
 * from shared preferences, then builds the sodium screen from the intent the cholesterol screen
 * started, so the two screens are checked as a chain. The second test clears the premium status,
 * opens the upgrade screen, then sets an active status and notifies the observers. The main looper
 * is idled after each step so that posted work runs before the finishing check.
 */
package com.tellalio.android.instantheartrate.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.view.CenteredCustomFontView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cholesterol target leads on to the sodium target; both end up in the heart-rate
 * preferences that the heart-health circles read. The upgrade screens close once the user is premium.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartHealthTargetsTest {

    @Test
    public void cholesterolThenSodiumTargetsAreStored() {
        // setup() takes the activity through create, start and resume, so its views are inflated
        // and their click listeners set before findViewById and performClick.
        CholesterolActivity cholesterol = Robolectric.buildActivity(CholesterolActivity.class).setup().get();
        ((EditText) cholesterol.findViewById(R.id.sodium_cholesterol_intake)).setText("250");
        // the Done that saves carries its word
        assertEquals("DONE", String.valueOf(((CenteredCustomFontView) cholesterol.findViewById(R.id.toolbar_done)).getText()));
        cholesterol.findViewById(R.id.toolbar_done).performClick();

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CholesterolActivity.PREF, Context.MODE_PRIVATE);
        // The default of 0 makes a missing key fail against 250, and a delta of 0 asks for the
        // exact float.
        assertEquals(250f, prefs.getFloat(CholesterolActivity.PREF_CHOLESTEROL_VALUE, 0), 0);
        assertTrue(cholesterol.isFinishing());
        // getNextStartedActivity hands back the intent the cholesterol screen started, so
        // finishing alone would not pass; the started screen must be the sodium screen.
        Intent next = shadowOf(cholesterol).getNextStartedActivity();
        assertEquals(SodiumActivity.class.getName(), next.getComponent().getClassName());

        // Building the sodium screen from that same intent carries along any extras the
        // cholesterol screen put in it.
        SodiumActivity sodium = Robolectric.buildActivity(SodiumActivity.class, next).setup().get();
        EditText intake = (EditText) sodium.findViewById(R.id.sodium_cholesterol_intake);
        // The field must open at 2300 before any sodium value has been saved in this test.
        assertEquals("2300", intake.getText().toString());
        intake.setText("1800");
        sodium.findViewById(R.id.toolbar_done).performClick();
        // The sodium value is read from the same preferences file as the cholesterol value.
        assertEquals(1800f, prefs.getFloat(SodiumActivity.PREF_SODIUM_VALUE, 0), 0);
        assertTrue(sodium.isFinishing());
    }

    @Test
    public void anUpgradeScreenClosesWhenPremiumArrives() {
        // A null status makes the user non-premium, so the offer must still be open after the
        // looper has idled.
        UserProfile.setPremiumStatus(null);
        LastChanceActivity offer = Robolectric.buildActivity(LastChanceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isFinishing());

        UserProfile.setPremiumStatus(new PremiumStatus("active", null));
        // The screen can only finish here if it registered with the handler when it was created.
        PremiumStatusHandler.notifyObservers();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(offer.isFinishing());
    }
}
