/*
 * Defines the single check_ins table and opens, creates and upgrades the SQLite file that holds
 * it. The column list is built once at class load from the model's property types plus
 * storage-only columns; each Java type is mapped to a SQL type code and then to a SQL type name.
 * The static blocks depend on one another and run in textual order, so CLASS_TO_SQL_TYPE and
 * SQL_TYPE_TO_STRING must be filled before the CREATE TABLE text is assembled. Upgrades run one
 * step handler per version gap, from the stored version up to DATABASE_VERSION.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class CheckInsDatabaseHelper extends SQLiteOpenHelper
{
	static final String DATABASE_NAME = "timeline.db";
	private static final int DATABASE_VERSION = 5;
	public static final String TABLE_CHECK_INS = "check_ins";
	static final String COLUMN_SUPPLEMENTARY_DATA = "__supplementary_data";
	static final String COLUMN_SUPPLEMENTARY_FIELD_NAMES = "__supplementary_field_names";
	static final String COLUMN_TIMESTAMP_IN_DAYS = "__timestamp_in_days";

	/**
	 * The handler at index i moves the schema from version i to i+1, so index 0 is null because
	 * there is no version 0. Raising DATABASE_VERSION needs a new handler at the end.
	 */
	private static final DatabaseUpgradeHandler[] DATABASE_UPGRADE_HANDLERS =
	{
		null,
		new Version1To2DatabaseUpgradeHandler(),
		new Version2To3DatabaseUpgradeHandler(),
		new Version3To4DatabaseUpgradeHandler(),
		new Version4To5DatabaseUpgradeHandler(),
	};

	public static final Map<String, Class<?>> MAIN_PROPERTIES_TYPES_MAP = com.tellalio.android.argus.api.model.CheckIn.MAIN_PROPERTIES_TYPES_MAP;

	/**
	 * Each statement uses IF NOT EXISTS, so running them again on an existing table leaves it
	 * unchanged.
	 */
	static final String[] CREATE_TABLE_CHECK_INS_INDEXES =
	{
		"CREATE INDEX IF NOT EXISTS index___timestamp_in_days ON " + TABLE_CHECK_INS + "(" + COLUMN_TIMESTAMP_IN_DAYS + ")",
		"CREATE INDEX IF NOT EXISTS index_type ON " + TABLE_CHECK_INS + "(type)",
		"CREATE INDEX IF NOT EXISTS index_type___timestamp_in_days ON " + TABLE_CHECK_INS + "(type," + COLUMN_TIMESTAMP_IN_DAYS + ")",
		"CREATE INDEX IF NOT EXISTS index_groupRemoteId ON " + TABLE_CHECK_INS + "(groupRemoteId)",
	};
	/**
	 * Extra column constraints keyed by exact column name; a name that differs in case gets no
	 * flags.
	 */
	static final Map<String, String> DATABASE_PROPERTIES_TYPES_ADDITIONAL_FLAGS_MAP;
	static
	{
		HashMap<String, String> map = new HashMap<>();
		map.put("remoteid", "NOT NULL PRIMARY KEY");
		map.put("deleted", "NOT NULL DEFAULT 0");
		DATABASE_PROPERTIES_TYPES_ADDITIONAL_FLAGS_MAP = Collections.unmodifiableMap(map);
	}

	/**
	 * The model's property types plus storage-only columns. CheckInsCursor also looks up column
	 * types here, so every column it should read needs an entry.
	 */
	static final Map<String, Class<?>> DATABASE_PROPERTIES_TYPES_MAP;
	static
	{
		HashMap<String, Class<?>> map = new HashMap<>(MAIN_PROPERTIES_TYPES_MAP);
		map.put("tags", String.class);
		map.put(COLUMN_TIMESTAMP_IN_DAYS, Long.class);
		map.put(COLUMN_SUPPLEMENTARY_DATA, byte[].class);
		map.put(COLUMN_SUPPLEMENTARY_FIELD_NAMES, String.class);
		DATABASE_PROPERTIES_TYPES_MAP = Collections.unmodifiableMap(map);
	}

	// SQL type codes match Cursor.FIELD_TYPE_* (1 integer, 2 float, 3 string, 4 blob)
	public static final Map<Class<?>, Integer> CLASS_TO_SQL_TYPE;
	static
	{
		HashMap<Class<?>, Integer> map = new HashMap<>();
		map.put(String.class, 3);
		map.put(Boolean.class, 1);
		map.put(Byte.class, 1);
		map.put(Short.class, 1);
		map.put(Integer.class, 1);
		map.put(Long.class, 1);
		map.put(Float.class, 2);
		map.put(Double.class, 2);
		map.put(byte[].class, 4);
		CLASS_TO_SQL_TYPE = Collections.unmodifiableMap(map);
	}

	public static final Map<Integer, String> SQL_TYPE_TO_STRING;
	static
	{
		HashMap<Integer, String> map = new HashMap<>();
		map.put(1, "INTEGER");
		map.put(2, "REAL");
		map.put(3, "TEXT");
		map.put(4, "BLOB");
		SQL_TYPE_TO_STRING = Collections.unmodifiableMap(map);
	}

	static final String CREATE_CHECK_INS_TABLE;

	static
	{
		// Every Java type in DATABASE_PROPERTIES_TYPES_MAP must have a CLASS_TO_SQL_TYPE entry;
		// otherwise unboxing the null lookup throws during class loading.
		Comparator<Map.Entry<String, Class<?>>> entryComparator = new Comparator<Map.Entry<String, Class<?>>>()
		{
			@Override
			public int compare(Map.Entry<String, Class<?>> lhs, Map.Entry<String, Class<?>> rhs)
			{
				int lhsSQLTypeCode = CLASS_TO_SQL_TYPE.get(lhs.getValue());
				int rhsSQLTypeCode = CLASS_TO_SQL_TYPE.get(rhs.getValue());

				if(lhsSQLTypeCode == rhsSQLTypeCode)
					return lhs.getKey().compareTo(rhs.getKey());

				// Orders columns by SQL type code first, then by name: all INTEGER columns, then
				// REAL, TEXT and BLOB. Because the map's keys are unique, the set never drops an
				// entry as a duplicate.
				return lhsSQLTypeCode - rhsSQLTypeCode;
			}
		};

		SortedSet<Map.Entry<String, Class<?>>> sortedSet = new TreeSet<>(entryComparator);
		sortedSet.addAll(DATABASE_PROPERTIES_TYPES_MAP.entrySet());

		StringBuilder createStatementBuilder = new StringBuilder();
		createStatementBuilder.append("CREATE TABLE IF NOT EXISTS ");
		createStatementBuilder.append(TABLE_CHECK_INS);
		createStatementBuilder.append('(');

		boolean needComma = false;

		for(Map.Entry<String, Class<?>> nameClassPair : sortedSet)
		{
			if(needComma)
				createStatementBuilder.append(", ");

			needComma = true;
			Class<?> c = nameClassPair.getValue();
			String sqlType = SQL_TYPE_TO_STRING.get(CLASS_TO_SQL_TYPE.get(c));
			// For instance, the tags entry maps String to code 3 and then to TEXT, which appends
			// "tags TEXT".
			createStatementBuilder.append(nameClassPair.getKey()).append(' ').append(sqlType);
			String additionalProperties = DATABASE_PROPERTIES_TYPES_ADDITIONAL_FLAGS_MAP.get(nameClassPair.getKey());

			if(additionalProperties != null)
				createStatementBuilder.append(' ').append(additionalProperties);
		}

		createStatementBuilder.append(')');
		CREATE_CHECK_INS_TABLE = createStatementBuilder.toString();
	}

	public CheckInsDatabaseHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory)
	{
		super(context, DATABASE_NAME, cursorFactory, DATABASE_VERSION);
	}

	public CheckInsDatabaseHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory, DatabaseErrorHandler errorHandler)
	{
		super(context, DATABASE_NAME, cursorFactory, DATABASE_VERSION, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		if(db.isOpen())
		{
			// In SQLite, page_size takes effect only before the file's first table is written, so
			// it is set before CREATE TABLE.
			db.execSQL("PRAGMA page_size=1024;");
			db.execSQL("PRAGMA cache_size=10000;");
			db.execSQL(CREATE_CHECK_INS_TABLE);

			for(int index = 0; index < CREATE_TABLE_CHECK_INS_INDEXES.length; index++)
				db.execSQL(CREATE_TABLE_CHECK_INS_INDEXES[index]);
		}
	}

	/**
	 * Not a SQLiteOpenHelper callback; it runs only when some caller invokes it, and it drops the
	 * table but not its file.
	 */
	public void onDestroy(SQLiteDatabase db)
	{
		if(db.isOpen())
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHECK_INS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Runs the handlers from index oldVersion up to newVersion - 1. For example, old 2 and new
		// 5 run handlers 2, 3 and 4, and the array length stops the loop if newVersion is larger
		// than the array.
		for(int i = oldVersion; i < newVersion && i < DATABASE_UPGRADE_HANDLERS.length; i++)
		{
			DatabaseUpgradeHandler handler = DATABASE_UPGRADE_HANDLERS[i];

			if(handler != null)
				handler.upgradeDatabase(db);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		if (!db.isReadOnly())
		{
			db.execSQL("PRAGMA page_size=1024;");
			db.execSQL("PRAGMA cache_size=10000;");
		}
	}
}
