/*
 * Contract for records that insert or update themselves through a Database and accept keys.
 */
package com.tellalio.android.argus.workoutplan.data;

public abstract interface IDataEntity {

	public abstract int insert(Database db);

	public abstract boolean update(Database db);

	public abstract void setPrimaryKey(Integer primaryKey);

	public abstract void setUUID(String uuid);

}
