/*
 * Contract for sync data: delete all rows, fetch records in a date range, report deletion time and
 * server id.
 */
package com.tellalio.android.argus.workoutplan.data;

import java.util.ArrayList;
import java.util.Date;

public abstract interface IDataSync {

	abstract boolean deleteAllData(Database db);

	abstract ArrayList<? extends BaseDataEntity> getDataWithDateRange(
			Date dateStart, Date dateEnd, Database db);

	abstract Date getDeletedOn();

	abstract String getServerId(Database db);

}
