/*
 * Marker type for unit-dependant formatters that handle distances, adding no members.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

public interface DistanceFormatter extends UnitDependantNumberFormatter {
}
