/*
 * Cursor over timeline objects built from check-ins, addressed by section and by item index within
 * a section, and holding a units type that can be read and replaced.
 */
package com.tellalio.android.argus.check_ins.timeline;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.objects.TimelineObject;
import com.tellalio.android.argus.db.ObjectCursor;

public interface TimelineCursor extends ObjectCursor<TimelineObject, ICheckIn> {

    int getSectionsCount();

    int getItemsCount(int section);

    TimelineObject getObjectAtItemPath(int section, int item);

    UnitsType getUnitsType();

    void setUnitsType(UnitsType unitsType);

}
