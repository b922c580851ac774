package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.api.model.UnitsType;

/**
 * A formatter whose output (number and unit) depends on the user's units.
 */
public interface UnitDependantNumberFormatter extends NumberFormatter {
    UnitsType getUnitsType();

    /**
     * The implementations shown map null to UnitsType.DEFAULT.
     */
    void setUnitsType(UnitsType unitsType);
}
