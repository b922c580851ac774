package com.tellalio.android.argus.check_ins;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.db.ObjectCursor;

/**
 * Wraps the cursor over check-ins returned by the check-ins database queries.
 * Parallel to {@link CheckInsDatabase}.
 */
public interface CheckInsCursor extends ObjectCursor<ICheckIn, ICheckIn> {
}
