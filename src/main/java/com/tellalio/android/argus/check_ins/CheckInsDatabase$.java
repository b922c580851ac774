/*
 * Provides a static entry point that forwards a property lookup to a CheckInsDatabase instance and
 * returns the resulting cursor typed as a raw ObjectCursor.
 */
package com.tellalio.android.argus.check_ins;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.db.ObjectCursor;
import com.tellalio.android.argus.db.ObjectDatabase;

public class CheckInsDatabase$ implements ObjectDatabase<ICheckIn> {

	public static ObjectCursor queryByProperty(
			CheckInsDatabase db, String property, Object value) {
		return db.queryByProperty(property, value);
	}
}
