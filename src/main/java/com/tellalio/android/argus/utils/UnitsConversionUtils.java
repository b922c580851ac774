package com.tellalio.android.argus.utils;

/**
 * Stateless static helpers that convert between metric and imperial distances, masses and speeds
 * by multiplying with fixed factors, and between Kelvin, Celsius and Fahrenheit by offsets and
 * scaling. No method checks its input, so NaN and infinities pass straight through.
 */
public class UnitsConversionUtils {
    private static final double POUNDS_TO_KILOGRAMS_CONVERSION_FACTOR = 0.4535924279892764d;
    private static final double KILOGRAMS_TO_POUNDS_CONVERSION_FACTOR = 2.20462234d;
    private static final double METERS_TO_MILES_CONVERSION_FACTOR = 6.21371192237334E-4d;
    private static final double MILES_TO_METERS_CONVERSION_FACTOR = 1609.3439999999998d;
    private static final double METERS_PER_SECOND_TO_MILES_PER_HOUR_FACTOR = 2.23694d;
    private static final double METERS_PER_SECOND_TO_KILOMETERS_PER_HOUR_FACTOR = 3.6d;

    public static final double metersToMiles(double meters) {
        // Example: 1609.344 m times this factor gives about 1.0 mile.
        return METERS_TO_MILES_CONVERSION_FACTOR * meters;
    }

    public static final double milesToMeters(double miles) {
        return MILES_TO_METERS_CONVERSION_FACTOR * miles;
    }

    public static final double kelvinToFahrenheitDegrees(double kelvin) {
        // Example: 273.15 K gives 0 times 9/5 plus 32, which is 32 °F.
        return (9d / 5d) * (kelvin - 273.15d) + 32d;
    }

    public static final double fahrenheitToKelvinDegrees(double fahrenheit) {
        // Example: 212 °F gives 180 / 1.8 + 273.15 = 373.15 K.
        return (fahrenheit - 32d) / 1.8d + 273.15d;
    }

    public static final double kelvinToCelsiusDegrees(double kelvin) {
        return kelvin - 273.15d;
    }

    public static final double celsiusToKelvinDegrees(double celsius) {
        return celsius + 273.15d;
    }

    public static final double kilogramsToPounds(double kilograms) {
        return KILOGRAMS_TO_POUNDS_CONVERSION_FACTOR * kilograms;
    }

    public static final double poundsToKilograms(double pounds) {
        return POUNDS_TO_KILOGRAMS_CONVERSION_FACTOR * pounds;
    }

    public static final double metersPerSecondToMilesPerHour(double metersPerSecond) {
        // Example: 10 m/s gives 22.3694 mph.
        return METERS_PER_SECOND_TO_MILES_PER_HOUR_FACTOR * metersPerSecond;
    }

    public static final double metersPerSecondToKilometersPerHour(double metersPerSecond) {
        // Example: 10 m/s gives 36 km/h.
        return METERS_PER_SECOND_TO_KILOMETERS_PER_HOUR_FACTOR * metersPerSecond;
    }
	
}
