/*
 * Turns database contents into readable text for debugging: every table listed in sqlite_master,
 * or one chosen table, row by row. Failures are folded into the returned text instead of being
 * thrown, so a dump always yields a string. A small helper looks up a column by name and throws if
 * that column is absent.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DatabaseDebugUtils
{
	public static String getAllTablesContentsToString(SQLiteDatabase databaseHelper)
	{
		StringBuilder result = new StringBuilder();

		try
		{
			for(String table : getAllTableNames(databaseHelper))
			{
				result.append(getTableContentsToString(databaseHelper, table)).append("\n\n");
			}
		}
		catch(Exception exception)
		{
			// Only the message is kept, after whatever tables were dumped before the failure.
			result.append(exception.getMessage());
		}

		return result.toString();
	}

	public static String getTableContentsToString(SQLiteDatabase databaseHelper, String table)
	{
		Cursor cursor = null;

		try
		{
			StringBuilder result = new StringBuilder();
			String query = "SELECT * FROM " + table;
			cursor = databaseHelper.rawQuery(query, null);
			int records = cursor.getCount();

			if(records == 0)
			{
				result.append(String.format("Table '%s' is empty", table));
			}
			else
			{
				// For example, three rows give "Printing table 'x' with 3 records:", while one row
				// gives "record".
				result.append(String.format("Printing table '%s' with %d ", table, records )).append( records > 1 ? "records" : "record" ).append(":");
			}

			int i = 1;

			// A fresh cursor sits before its first row, so moveToNext visits every row, each
			// labelled like "[1 of 3]".
			while(cursor.moveToNext())
			{
				result.append( "\n" );
				StringBuilder rowContentsContainer = new StringBuilder();
				DatabaseUtils.dumpCurrentRow(cursor, rowContentsContainer);
				result.append(String.format( "[%d of %d]: " , i, records)).append(rowContentsContainer.toString());
				i++;
			}

			return result.toString();
		}
		catch(Exception exception)
		{
			// If an exception has been thrown while trying to do something, then just return the exception
			// description plus some additional information.

			return String.format("Attempting to print out contents of table '%s' retrieved from object '%s' failed with an exception: %s", table, databaseHelper, exception);
		}
		finally
		{
			// The cursor is closed on both the normal path and the error path.
			if(cursor != null)
			{
				cursor.close();
			}
		}
	}

	public static String getString(Cursor cursor, String columnName)
	{
		int columnIndex = getColumnIndex(cursor, columnName);
		return cursor.getString(columnIndex);
	}

	private static int getColumnIndex(Cursor cursor, String columnName)
	{
		int result = cursor.getColumnIndex(columnName);

		// Cursor.getColumnIndex returns -1 for an unknown name; turning that into an exception
		// stops a bad index from reaching getString.
		if(result == -1)
		{
			String errorMessage = String.format("Column %s does not exist. ", columnName);
			throw new IllegalArgumentException(errorMessage);
		}

		return result;
	}

	private static List<String> getAllTableNames(SQLiteDatabase database)
	{
		List<String> namesToSkip = new ArrayList<>();
		namesToSkip.add("sqlite_sequence");
		namesToSkip.add("android_metadata");

		List<String> tableNames = new ArrayList<>();
		Cursor tableCursor = null;

		try
		{
			// Lists every table the schema catalogue records, in the order the query returns.
			tableCursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

			if(tableCursor.moveToFirst())
			{
				while (!tableCursor.isAfterLast())
				{
					String tableName = getString(tableCursor, "name");
					tableNames.add(tableName);
					tableCursor.moveToNext();
				}
			}
		}
		finally
		{
			if(tableCursor != null)
				tableCursor.close();
		}

		return tableNames;
	}
}
