/*
 * Checks how the timeline formatters turn raw SI readings into display text: speed in m/s as km/h
 * or mph, the same speed as a pace per kilometre or mile, weight in kg as kilograms or pounds, and
 * temperature in kelvin as Celsius or Fahrenheit. Each test builds a formatter with a units type,
 * calls format, and compares the toString of the result with a literal or with a unit string read
 * from the app resources. Some tests change a formatter's settings between calls, so its output
 * depends on the order of those calls.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The timeline formatters: speed (m/s) as km/h or mph, as a pace per km or mile, weight (kg) and
 * temperature (K) in the user's units, and the argument orders their callers use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormattersTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Registers the Robolectric application with ApplicationContextProvider, so code that
        // reads the context from there finds this one.
        ApplicationContextProvider.setApplicationContext(context);
    }

    @Test
    public void speedIsShownInKilometresOrMilesPerHour() {
        // 2.5 m/s × 3.6 = 9.0 km/h, shown with one decimal.
        assertEquals("9.0", new ShortSpeedFormatter(false, UnitsType.METRIC).format(2.5).toString());
        // 2.5 m/s × 3600 / 1609.344 m = 5.59 mph, rounded to "5.6".
        assertEquals("5.6", new ShortSpeedFormatter(false, UnitsType.IMPERIAL).format(2.5).toString());
        // A first argument of true appends a space and the unit string from resources.
        assertEquals("9.0 " + context.getString(R.string.unit_kilometers_per_hour),
                new ShortSpeedFormatter(true, UnitsType.METRIC).format(2.5).toString());
        // The no-argument constructor's formatter returns null for a null reading instead of text.
        assertNull(new ShortSpeedFormatter().format(null));
    }

    @Test
    public void paceIsMinutesAndSecondsPerKilometreOrMile() {
        // 1000 m / 2.5 m/s = 400 s; 1609.344 m / 2.5 m/s = 643.7 s
        assertEquals("6:40", new ShortPaceFormatter(UnitsType.METRIC, false).format(2.5).toString());
        // ShortPaceFormatter takes the units type first and the unit flag second, the reverse of
        // ShortSpeedFormatter. 643.7 s is 10 min 43.7 s, which rounds to "10:44".
        assertEquals("10:44", new ShortPaceFormatter(UnitsType.IMPERIAL, false).format(2.5).toString());
        assertEquals("6:40 /" + context.getString(R.string.unit_kilometer),
                new ShortPaceFormatter(UnitsType.METRIC, true).format(2.5).toString());
        // standing still (or slower than 100 min per unit) has no pace: the GPS screen shows the sign alone
        assertEquals("\u221E", new ShortPaceFormatter(UnitsType.METRIC, true).format(0f).toString());
        // 1000 m / 0.1 m/s = 10000 s, about 167 minutes, which is over the 100-minute limit, so
        // the infinity sign is shown.
        assertEquals("\u221E", new ShortPaceFormatter(UnitsType.METRIC, true).format(0.1).toString());
    }

    @Test
    public void weightIsKilogramsOrPoundsWholeOrPrecise() {
        WeightFormatter formatter = new WeightFormatter(UnitsType.METRIC);
        // Without precise format the weight is rounded to a whole number: 72.46 becomes "72".
        assertEquals("72 kg", formatter.format(72.46).toString());
        formatter.setPreciseFormat(true);
        assertEquals("72.5 kg", formatter.format(72.46).toString());
        // formatPlural gives the same text as format here, with a null second argument.
        assertEquals("72.5 kg", formatter.formatPlural(72.46, null).toString());
        formatter.setUnitsType(UnitsType.IMPERIAL);
        formatter.setPreciseFormat(false);
        // The formatter keeps its state between calls. 72.46 kg × 2.2046 = 159.7 lb, which rounds
        // to "160" once precise format is turned off again.
        assertEquals("160 lbs", formatter.format(72.46).toString());
        // getUnit follows the units type set last.
        assertEquals("lbs", formatter.getUnit().toString());
    }

    @Test
    public void temperatureIsConvertedFromKelvin() {
        TemperatureFormatter formatter = new TemperatureFormatter(UnitsType.METRIC);
        // 293.15 K − 273.15 = 20 °C.
        assertEquals("20\u00B0C", formatter.format(293.15).toString());
        formatter.setUnitsType(UnitsType.IMPERIAL);
        // 20 °C × 9/5 + 32 = 68 °F; the upper-case decorator leaves "68°F" as it is because the
        // text is already in capitals.
        assertEquals("68\u00B0F", formatter.format(293.15, UpperCaseDecorator.INSTANCE).toString());
    }
}
