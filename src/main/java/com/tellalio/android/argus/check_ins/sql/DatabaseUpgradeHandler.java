/*
 * Interface for one step of a schema upgrade applied to an open database.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseUpgradeHandler
{
	public void upgradeDatabase(SQLiteDatabase db);
}
