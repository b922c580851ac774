/*
 * Wraps an open SQLite cursor over check-in rows and exposes it as a positional list of CheckIn
 * objects, building each object from the row at the requested index. Column names, SQL type codes
 * and value converters are worked out once on the first read and reused for every later row. It
 * also acts as the database change listener for its own observer: added, changed and removed
 * notices are forwarded to the observer while the cursor is open and one is set. Closing drops the
 * observer, so a closed cursor forwards nothing more.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.db.ObjectCursor;
import com.tellalio.android.argus.db.ObjectDatabase;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.converters.ValueConverter;

import java.util.List;

import junit.framework.Assert;

/**
 * Since this class shares its simple name with the interface it implements, the interface is
 * written with its full package name.
 */
public class CheckInsCursor implements com.tellalio.android.argus.check_ins.CheckInsCursor, ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn>
{
	private static final String LOG_TAG = "CheckInsCursor";
	private Cursor mCursor;
	/**
	 * These three arrays are indexed by cursor column, stay null until the first
	 * getObjectAtPosition call, and then fill all at once.
	 */
	private int mColumnSQLTypes[];
	private String mColumnNames[];
	private ValueConverter<?> mColumnsValueConverters[];
	private int mCursorSize;
	private ObjectCursor.ObjectCursorDataObserver<ICheckIn, ICheckIn> mDataObserver;
	/**
	 * The object last built, for the row the cursor now sits on; a repeated request for the same
	 * index returns this same instance.
	 */
	private CheckIn mTemporaryCheckIn;

	CheckInsCursor(@NonNull Cursor cursor)
	{
		mCursor = cursor;
		// The row count is read once here, so rows that a later change adds or removes are not
		// reflected by getCount or the bounds check.
		mCursorSize = mCursor.getCount();

		if(mCursorSize > 0)
			mCursor.moveToFirst();
	}

	@Override
	public CheckIn getObjectAtPosition(int index)
	{
		if(isClosed())
			return null;

		// Builds the column metadata lazily on the first read. A column missing from
		// DATABASE_PROPERTIES_TYPES_MAP keeps SQL type 0 and a null converter and is only logged.
		if(mColumnsValueConverters == null)
		{
			int columnsCount = mCursor.getColumnCount();
			mColumnsValueConverters = new ValueConverter<?>[columnsCount];
			mColumnNames = new String[columnsCount];
			mColumnSQLTypes = new int[columnsCount];

			for(int columnIndex = 0; columnIndex < columnsCount; columnIndex++)
			{
				mColumnNames[columnIndex] = mCursor.getColumnName(columnIndex);
				Class<?> type = CheckInsDatabaseHelper.DATABASE_PROPERTIES_TYPES_MAP.get(mColumnNames[columnIndex]);

				if(type != null)
				{
					Integer sqlType = CheckInsDatabaseHelper.CLASS_TO_SQL_TYPE.get(type);
					// A known Java type with no SQL code fails this junit assertion and throws,
					// rather than leaving a column with a mismatched type.
					Assert.assertTrue("Could not find sql type for column \"" + mColumnNames[columnIndex] + "\" with type \"" + type + "\"!", sqlType != null);
					mColumnSQLTypes[columnIndex] = sqlType;
					mColumnsValueConverters[columnIndex] = ValueConverter.valueConverterForType(type);
				}
				else
					Log.d(LOG_TAG, "Unknown type of column \"" + mColumnNames[columnIndex] + "\"! Skipping...");
			}
		}

		if(index >= mCursorSize)
			throw new IndexOutOfBoundsException("Requested position " + index + " out of cursor bounds equal " + mCursorSize + "!");

		// The null check matters right after construction, when the cursor already sits on row 0
		// but nothing is built yet; for example, a first request for index 0 still creates the
		// object.
		if(mCursor.getPosition() != index || mTemporaryCheckIn == null)
		{
			mCursor.moveToPosition(index);
			mTemporaryCheckIn = new CheckIn(mCursor, mColumnNames, mColumnSQLTypes, mColumnsValueConverters);
		}

		return mTemporaryCheckIn;
	}

	@Override
	public int getCount()
	{
		return mCursorSize;
	}

	@Override
	public boolean isClosed()
	{
		return mCursor.isClosed();
	}

	@Override
	public void close()
	{
		if(!mCursor.isClosed())
		{
			// The observer is dropped only when the cursor was open, so calling close twice has no
			// further effect.
			mDataObserver = null;
			mCursor.close();
		}
	}

	@Override
	public ObjectCursor.ObjectCursorDataObserver<ICheckIn, ICheckIn> getObjectCursorDataObserver()
	{
		return mDataObserver;
	}

	@Override
	public void setObjectCursorDataObserver(ObjectCursor.ObjectCursorDataObserver<ICheckIn, ICheckIn> dataObserver)
	{
		mDataObserver = dataObserver;
	}

	@Override
	public ObjectDatabase.OnObjectDatabaseChangeListener<ICheckIn> getObjectDatabaseChangeListener()
	{
		return this;
	}

	@Override
	public void onObjectsAdded(List<ICheckIn> addedCheckIns)
	{
		// Any Throwable from the observer is logged and swallowed, so a failing observer cannot
		// break the database's own change notification.
		try
		{
			if(mDataObserver != null && !isClosed())
				mDataObserver.onDataAdded(this, addedCheckIns);
		}
		catch (Throwable throwable)
		{
			Log.e(LOG_TAG, "Could not inform data observer!", throwable);
		}
	}

	@Override
	public void onObjectsChanged(List<ICheckIn> changedCheckIns)
	{
		try
		{
			if(mDataObserver != null && !isClosed())
				mDataObserver.onDataChanged(this, changedCheckIns);
		}
		catch (Throwable throwable)
		{
			Log.e(LOG_TAG, "Could not inform data observer!", throwable);
		}
	}

	@Override
	public void onObjectsRemoved(List<ICheckIn> itemsToDelete)
	{
		try
		{
			if(mDataObserver != null && !isClosed())
				mDataObserver.onDataRemoved(this, itemsToDelete);
		}
		catch (Throwable throwable)
		{
			Log.e(LOG_TAG, "Could not inform data observer!", throwable);
		}
	}
}
