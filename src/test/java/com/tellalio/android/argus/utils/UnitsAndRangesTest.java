/*
 * Pure value checks, with Robolectric supplying a plain Application. The unit converters turn SI
 * values into feet, pounds and degrees and back. DateUtils counts whole days since the epoch in a
 * given zone and builds zone offsets and month ranges. The week and month span controllers step
 * between adjacent periods but never past the current one. The step statistics give a walking
 * distance and a MET for a fixed profile.
 */
package com.tellalio.android.argus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.span_range.MonthSpanRangeController;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;
import com.tellalio.android.argus.utils.span_range.WeekSpanRangeController;
import com.tellalio.android.argus.utils.units_converts.CelsiusUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.FahrenheitUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.FeetUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.MileUnitsConverter;
import com.tellalio.android.argus.utils.units_converts.PoundUnitsConverter;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Units conversion, day counting, span ranges, and the walking stride.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnitsAndRangesTest {

    @Test
    public void convertersGoFromSiUnitsAndBack() {
        // 1 m is 3.2808 ft and 1 mile is 1609.344 m; 80 kg gives 176.37 lb within 0.01.
        assertEquals(3.2808, new FeetUnitsConverter().convertFromSIUnits(1.0), 1e-4);
        assertEquals(1609.344, new MileUnitsConverter().convertToSIUnits(1.0), 1e-9);
        assertEquals(176.37, new PoundUnitsConverter().convertFromSIUnits(80.0), 1e-2);
        // Temperatures use kelvin as the SI side: 293.15 K is 20 °C and 273.15 K is 32 °F.
        assertEquals(20.0, new CelsiusUnitsConverter().convertFromSIUnits(293.15), 1e-9);
        assertEquals(32.0, new FahrenheitUnitsConverter().convertFromSIUnits(273.15), 1e-9);
        // Pounds out and back again must return the 70 kg that went in.
        assertEquals(70.0, new PoundUnitsConverter().convertToSIUnits(new PoundUnitsConverter().convertFromSIUnits(70.0)), 1e-9);
    }

    @Test
    public void daysAreCountedInTheGivenZone() {
        // 1970-01-02 01:00 UTC is still 1 January west of UTC.
        final long timestamp = 25L * 3600 * 1000;
        // 25 h after the epoch is day 1 in UTC, but at UTC-5 it is 20:00 on day 0.
        assertEquals(1, DateUtils.countTimestampInDaysFromTimestampInMilliseconds(timestamp, DateTimeZone.UTC));
        assertEquals(0, DateUtils.countTimestampInDaysFromTimestampInMilliseconds(timestamp, TimeZone.getTimeZone("GMT-05:00")));
        // An offset of 5 hours given as a float must equal a fixed +5 h zone, 18 000 000 ms.
        assertEquals(DateTimeZone.forOffsetHours(5).getOffset(0), DateUtils.countDateTimeZoneFromOffset(5f).getOffset(0));
    }

    @Test
    public void spanRangesStepThroughWholePeriodsUpToNow() {
        final WeekSpanRangeController week = new WeekSpanRangeController();
        // The current week contains now and has no next range, so a move forward is refused.
        final TimeSpanRange current = week.getSpanRange();
        assertTrue(current.getFromTimestamp() <= System.currentTimeMillis() && System.currentTimeMillis() < current.getToTimestamp());
        assertFalse(week.hasNextSpanRange());
        assertFalse(week.moveToNextSpanRange());
        // The week before ends exactly where the current week starts, and moving forward again
        // returns a range that starts there too.
        assertTrue(week.moveToPrevSpanRange());
        assertEquals(current.getFromTimestamp(), week.getSpanRange().getToTimestamp());
        assertTrue(week.moveToNextSpanRange());
        assertEquals(current.getFromTimestamp(), week.getSpanRange().getFromTimestamp());

        final MonthSpanRangeController month = new MonthSpanRangeController();
        // The previous month must start on day 1 at hour 0, as read through Calendar in the
        // default time zone.
        month.moveToPrevSpanRange();
        final Calendar from = Calendar.getInstance();
        from.setTimeInMillis(month.getSpanRange().getFromTimestamp());
        assertEquals(1, from.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, from.get(Calendar.HOUR_OF_DAY));

        // Month index 1 with year 2016 is a 29-day range, 2 505 600 000 ms, which only a leap
        // February has.
        final TimeSpanRange february = DateUtils.forMonth(new MonthAndYear(1, 2016));
        assertEquals(29L * 24 * 3600 * 1000, february.getToTimestamp() - february.getFromTimestamp());
    }

    @Test
    public void walkingDistanceUsesTheWalkingStride() {
        // A 1.80 m male has a walking stride of 1.80 × 0.415 = 0.747 m. 60 steps in 60 s then
        // cover 44.82 m, and 2 steps a second move 1.494 m/s.
        final UserProfile profile = new UserProfile();
        profile.setHeight(1.80);
        profile.setGender(Gender.MALE);
        // 60 steps in 60 s is walking: 60 x 1.8 m x 0.415
        assertEquals(60 * 1.80 * 0.415, StepsStatisticsCalculator.computeDistance(profile, 60, 60.0), 1e-3);
        // 2 steps a second at that stride is 1.494 m/s (3.342 mph), a MET of 4.818 on the speed polynomial
        assertEquals(4.818, StepsStatisticsCalculator.computeMetFromStepsFrequency(2f, profile), 1e-3);
    }
}
