/*
 * Stores check-ins in a local SQLite table named check_ins and serves them back as cursors,
 * per-day section counts and aggregate statistics. Reads build a WHERE clause that almost always
 * includes "deleted = 0", run it inside a transaction on the helper's database, and wrap the raw
 * cursor in CheckInsCursor or SQLTimelineCursor. Writes go through execute(), which turns each
 * ICheckIn into ContentValues with extractContentValues() and applies one SQLOperation strategy
 * per row inside a single transaction. List-valued properties and secondary-value key names are
 * stored as URL-encoded strings delimited by '&', and the per-day metadata query searches that
 * same format with LIKE.
 */
package com.tellalio.android.argus.check_ins.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.check_ins.ActivityPriority;
import com.tellalio.android.argus.check_ins.timeline.TimelineCursor;
import com.tellalio.android.argus.db.Statistic;
import com.tellalio.android.argus.db.StatisticMethod;
import com.tellalio.android.argus.reports.App;
import com.tellalio.android.argus.reports.AvailableCheckInsRetriever;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.SerializationUtils;
import com.tellalio.android.argus.utils.converters.ValueConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import junit.framework.Assert;

public class CheckInsDatabase implements com.tellalio.android.argus.check_ins.CheckInsDatabase {
    
    
    private static final String LOG_TAG = "SQLCheckInsDatabase";
    
    /**
     * Maps each supported StatisticMethod to the SQL aggregate function name that
     * queryStatistics() splices into its column expressions.
     */
    private static final Map<StatisticMethod, String> STAT_METHODS = createStatisticsMethods();
    
    /**
     * Builds the method-to-SQL map once during class initialisation and wraps it as unmodifiable,
     * so later code can only read it.
     */
    private static final Map<StatisticMethod, String> createStatisticsMethods() {
        HashMap<StatisticMethod, String> methods = new HashMap<StatisticMethod, String>();
        methods.put(StatisticMethod.AVERAGE, "AVG");
        methods.put(StatisticMethod.MAX, "MAX");
        methods.put(StatisticMethod.MIN, "MIN");
        methods.put(StatisticMethod.SUM, "SUM");
        methods.put(StatisticMethod.COUNT, "COUNT");
        
        return Collections.unmodifiableMap(methods);
    }
    
    /**
     * Prepares the shared database helper, forces the schema to exist and purges soft-deleted
     * rows. On API levels below 21 it first widens the cursor window so that large rows still fit
     * when a cursor is filled.
     */
    public CheckInsDatabase() {
        Context applicationContext = ApplicationContextProvider
                .getApplicationContext();
        Class<CursorWindow> cursorWindowClass = CursorWindow.class;
        // The reflective write targets a private static field of CursorWindow. Any failure, such
        // as the field being absent, is caught and logged, and construction continues.
        if (Build.VERSION.SDK_INT < 21) {
            /*
             * CURSOR WINDOW SIZE HACK!
             * Enlarges the static cursor window size via reflection so that big rows still fit.
             */
            try {
                Field cursorWindowSizeField = cursorWindowClass.getDeclaredField("sCursorWindowSize");
                cursorWindowSizeField.setAccessible(true);
                // The field is only raised, never lowered. A value already at or above 1000000 is
                // left as it is.
                if(cursorWindowSizeField.getInt(null) <  1000000) {
                    cursorWindowSizeField.set(null, 1000000);
                }
            } catch (Throwable t) {
                Log.e("CURSOR WINDOW SIZE HACK", "Could not execute cursor window size hack!", t);
            }
        }
        
        // Every failure in this block is only logged. If the helper constructor itself throws,
        // mDBHelper stays null and later calls will fail on it.
        try {
            mDBHelper = new CheckInsDatabaseHelper(applicationContext, null);
            //force database creation
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // onCreate is called directly on the opened database, on top of whatever the helper
            // does when it opens. It therefore runs on every construction, including when the
            // tables already exist.
            mDBHelper.onCreate(db);
            // Rows flagged deleted = 1 are removed for good each time this class is constructed.
            // Until then, reads hide them through the "deleted = 0" filter.
            db.delete("check_ins", "deleted = 1", null);
        } catch(Throwable t) {
            Log.e(LOG_TAG, "Exception while initializing check ins content provider!", t);
        }
        
        
    }
    
    /**
     * Produces a fragment for LIKE patterns that matches the way joinStringSetIntoSingleEntity
     * stores names. The parameter is URL-encoded first, then every '%' gets the escape character
     * in front, so SQL treats it as a literal. For example, "a/b" encodes to "a%2Fb" and is
     * returned as "a#%2Fb" when '#' is the escape. On an encoding failure the result is null.
     */
    private static String queryEncodeWithWildCharEscape(String param, char escapeChar) {
        String rv = null;
        try {
            String encoded = URLEncoder.encode(param, "UTF-8");
            //escaping wild card char is needed in LIKE queries
            rv = encoded.replace("%", escapeChar + "%");
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not encode param!", t);
        }
        return rv;
    }
    
    /**
     * Per-day "hexagon" counts for the timeline, one row per __timestamp_in_days, with newest days
     * first. Built once in the static block below.
     */
    private static final String QUERY_HEXAGONS_SECTIONS_METADATA;
    
    static {
        // For each day, c = the number of distinct keys (a drink's subtype, or the remoteid for
        // any other type) + 1 + a per-row sum. For an activity row, the sum adds (metrics present
        // - 1) clamped to 0..2. Duration or activeDuration, distance, steps and calories count as
        // metrics. Non-live rows also count "path" and "averageSpeed" among their supplementary
        // field names, while live rows count "currentSpeed". Example: duration and distance
        // present, nothing else, gives 2-1 = 1. Each row also adds 1 when its supplementary names
        // contain "photos", if it is a status with a note or any type other than food, photo or
        // drink.
        QUERY_HEXAGONS_SECTIONS_METADATA = "SELECT COUNT"
        		+ "(DISTINCT(CASE type WHEN \"drink\" THEN subtype ELSE remoteid END))"
        		+ "+1+SUM(CASE type WHEN \"activity\" THEN MAX(MIN((duration IS NOT NULL OR activeDuration IS NOT NULL)"
        		+ "+(distance IS NOT NULL)"
                + "+(steps IS NOT NULL)"
                + "+(calories IS NOT NULL)"
                + "+(CASE WHEN __supplementary_field_names IS NOT NULL THEN "
                + "(CASE WHEN (live IS NULL OR live != 1) THEN "
                + "(__supplementary_field_names LIKE '%&" + queryEncodeWithWildCharEscape(APIObjectUtils.createFragmentForProperty("path"), '#') + "&%' ESCAPE '#')"
                + "+(__supplementary_field_names LIKE '%&" + queryEncodeWithWildCharEscape("averageSpeed", '#') + "&%' ESCAPE '#')"
                + " ELSE "
                + "(__supplementary_field_names LIKE '%&" + queryEncodeWithWildCharEscape("currentSpeed", '#') + "&%' ESCAPE '#')"
                + " END) ELSE 0 END)"
                + "-1,2),0) ELSE 0 END "
        		+ "+((CASE type WHEN \"status\" THEN (note IS NOT NULL) ELSE (type IS NOT \"food\" AND type IS NOT \"photo\" AND type IS NOT \"drink\") END)"
        		+ " AND __supplementary_field_names IS NOT NULL"
        		+ " AND __supplementary_field_names LIKE '%&"
                + queryEncodeWithWildCharEscape("photos", '#')
        		+"&%' ESCAPE '#')) as c, __timestamp_in_days FROM check_ins " +
        		"WHERE deleted = 0 " +
        		"GROUP BY __timestamp_in_days " +
        		"ORDER BY __timestamp_in_days " +
        		"DESC";
        Log.v(LOG_TAG, "Query " + QUERY_HEXAGONS_SECTIONS_METADATA);
        
        // Counts the rows for each (type, subtype) whose timestamp is later than the single bound
        // argument, a cutoff in milliseconds. The most frequent pairs come first, and ties fall
        // back to timestamp descending.
        QUERY_FOR_PRIORITIES = "SELECT COUNT(remoteid) AS p, "
                + "type,"
                + "subtype,"
                + "timestamp "
                + "FROM "
                + "(SELECT "
                + "remoteid,"
                + "timestamp,"
                + "type,"
                + "subtype"
                + " FROM check_ins WHERE timestamp > ?)"
                + " GROUP BY "
                + "type,"
                + "subtype "
                + "ORDER BY p DESC, timestamp DESC";
     
    }

    
    /**
     * Created once in the constructor and used by every query and write. Each call asks it for a
     * readable or writable database.
     */
    private CheckInsDatabaseHelper mDBHelper;
    /**
     * Every column name known to the helper's property-to-type map, in that map's key iteration
     * order. All row-returning queries select exactly these columns.
     */
    static final String[] QUERY_COLUMNS;
    private static final String QUERY_FOR_PRIORITIES;
    /**
     * Newest day first, then newest timestamp within a day. queryForSections() and the hexagon
     * query also order days descending, so the i-th entry of their arrays lines up with the i-th
     * day group of a cursor sorted this way.
     */
    static final String DEFAULT_ORDER = "__timestamp_in_days DESC, "
            + "timestamp DESC";
    
    
    static {
        // Copies the key set into a String[] once, so queries can pass the same array on every
        // call.
        Set<String> columnsSet = CheckInsDatabaseHelper.DATABASE_PROPERTIES_TYPES_MAP.keySet();
        String[] queryColumns = new String[columnsSet.size()];
        columnsSet.toArray(queryColumns);
        QUERY_COLUMNS = queryColumns;
    }
        
    
    /**
     * Copies the raw timeline.db file byte for byte to the root of external storage, overwriting
     * any earlier copy. An IOException from opening, reading or writing propagates to the caller,
     * and both streams are closed in the finally block either way.
     */
    public static void exportDatabaseToSDCard(Context context) throws IOException {
        final File inFile = context.getDatabasePath("timeline.db");
        final String outFileName = Environment.getExternalStorageDirectory() + "/timeline.db";
        final File outFile = new File(outFileName);
        // When the database file does not exist yet, nothing is written and only a debug line is
        // logged.
        if(inFile.exists()) {
            InputStream input = null;
            OutputStream output = null;
            int bytesWritten = 0;
            try {
                input = new FileInputStream(inFile);
                output = new FileOutputStream(outFile, false);
                byte[] buf = new byte[1024];
                int bytesRead = 0;
                // Copies in 1 KB chunks until read() returns 0 or -1. bytesWritten is only used
                // for the log line afterwards.
                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                    bytesWritten += bytesRead;
                }
                output.flush();
            } finally {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            }
            Log.d(LOG_TAG, "DB file written! (byteWritten: " + bytesWritten + ")");
        } else {
            Log.d(LOG_TAG, "DB file does not exists!");
        }
    }
    
    /**
     * Joins a set into one string with '&' before, between and after the elements, each
     * URL-encoded. For example, {"x", "y z"} becomes "&x&y+z&" in the set's iteration order. A
     * null or empty set gives "". An element that fails to encode is logged and left out.
     */
    static final String joinStringSetIntoSingleEntity(Set<String> tags) {
        StringBuilder stringBuilder = new StringBuilder();
        if(tags != null && !tags.isEmpty()) {
            stringBuilder.append('&');
            Iterator<String> iterator = tags.iterator();
            while(iterator.hasNext()) {
                String curr = iterator.next();
                try {
                    stringBuilder.append(URLEncoder.encode(curr, "UTF-8"));
                    stringBuilder.append('&');
                } catch (Throwable t) {
                    Log.w(LOG_TAG, "Could not encode string \"" + curr + "\"!", t);
                }
            }
        }
        return stringBuilder.toString();
    }
    
    /**
     * Reverses joinStringSetIntoSingleEntity. The input must start and end with '&' and be longer
     * than one character; anything else, including null, yields an immutable empty set. "&x&y+z&"
     * becomes {"x", "y z"}, and "&&" yields a set holding just "". Elements that fail to decode
     * are logged and left out, and the returned set is unmodifiable.
     */
    static final Set<String> splitSingleEntityIntoStringSet(String combinedTags) {
        Set<String> rv;
        if(combinedTags != null && combinedTags.startsWith("&") && combinedTags.endsWith("&") && combinedTags.length() > 1) {
            HashSet<String> tagsSet = new HashSet<String>();
            //split and skip first and last ampersand
            String[] tags = combinedTags.substring(1, combinedTags.length() - 1).split("[&]");
            int i;
            for(i = 0; i < tags.length; ++i) {
                try {
                    // Decoding overwrites the array slot in place. The set only receives an
                    // element when decoding succeeded.
                    tags[i] = URLDecoder.decode(tags[i], "UTF-8");
                    tagsSet.add(tags[i]);
                } catch (Throwable t) {
                    Log.w(LOG_TAG, "Could not decode string \"" + tags[i] + "\"!", t);
                }
            }
            rv = Collections.unmodifiableSet(tagsSet);
        } else {
            rv = Collections.emptySet();
        }
        
        return rv;
    }
    
    /**
     * The List counterpart of joinStringSetIntoSingleEntity with the same format. It keeps list
     * order and duplicates, so ["a", "a"] becomes "&a&a&".
     */
    static final String joinStringListIntoSingleEntity(List<String> tags) {
        StringBuilder stringBuilder = new StringBuilder();
        if(tags != null && !tags.isEmpty()) {
            stringBuilder.append('&');
            Iterator<String> iterator = tags.iterator();
            while(iterator.hasNext()) {
                String curr = iterator.next();
                try {
                    stringBuilder.append(URLEncoder.encode(curr, "UTF-8"));
                    stringBuilder.append('&');
                } catch (Throwable t) {
                    Log.w(LOG_TAG, "Could not encode string \"" + curr + "\"!", t);
                }
            }
        }
        return stringBuilder.toString();
    }
    
    /**
     * Splits a '&'-delimited string back into a list. It has the same validity rules as the set
     * version and returns an immutable empty list when they fail.
     */
    static final List<String> splitSingleEntityIntoStringList(String combinedTags) {
        List<String> rv;
        if(combinedTags != null && combinedTags.startsWith("&") && combinedTags.endsWith("&") && combinedTags.length() > 1) {
            //split and skip first and last ampersand
            String[] tags = combinedTags.substring(1, combinedTags.length() - 1).split("[&]");
            int i;
            for(i = 0; i < tags.length; ++i) {
                try {
                    tags[i] = URLDecoder.decode(tags[i], "UTF-8");
                } catch (Throwable t) {
                    Log.w(LOG_TAG, "Could not decode string \"" + tags[i] + "\"!", t);
                }
            }
            // The list is the fixed-size Arrays.asList view over the split array, so add() and
            // remove() are not supported. An element that failed to decode stays in the list in
            // its still-encoded form, unlike the set version, which leaves it out.
            rv = Arrays.asList(tags);
        } else {
            rv = Collections.emptyList();
        }
        
        return rv;
    }
    
    /**
     * Converts a check-in into the column values for check_ins. Primary values go to typed
     * columns. Secondary values are serialised into the __supplementary_data blob, and their key
     * names are written to __supplementary_field_names in '&' format. user_id and
     * __timestamp_in_days are filled in when they are still missing.
     */
    static ContentValues extractContentValues(ICheckIn checkIn) {
        /*
         * If it is SQL CheckIn then there will be no serialization no any other low performance operations
         */
        ContentValues rv;
        // A CheckIn from this package supplies its own ContentValues through toContentValues(),
        // skipping the map walk and serialisation below.
        if(checkIn instanceof CheckIn) { 
            rv = ((CheckIn)checkIn).toContentValues();
        } else {
            Map<String, Object> primaryValues = checkIn.getPrimaryValues();
            Map<String, Object> secondaryValues = checkIn.getSecondaryValues();
            rv = new ContentValues();
            Set<String> primaryKeys = primaryValues.keySet();
            Iterator<String> iterator = primaryKeys.iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                Class<?> type = CheckInsDatabaseHelper.DATABASE_PROPERTIES_TYPES_MAP.get(key);
                // Every primary key must be a known column. An unknown key fails the JUnit
                // assertion, which throws AssertionFailedError out of this method and out of
                // execute().
                Assert.assertTrue("Sanity check of columns names failed for key: \"" + key + "\"", type != null);
                // tags is a List<String> that is stored as one '&'-joined string. A cast or join
                // failure drops the column with a warning and leaves the other columns intact.
                if("tags".equals(key)) {
                    try {
                        @SuppressWarnings("unchecked")
                        List<String> tags = (List<String>)primaryValues.get("tags");
                        String value = joinStringListIntoSingleEntity(tags);
                        ValueConverter.valueConverterForType(String.class).setIntoContentValues(rv, key, value);
                    } catch(Throwable e) {
                        Log.w(LOG_TAG, "Could not join tags list into single property!");
                    }
                } else if("__supplementary_data".equals(key)) {
                    Log.w(LOG_TAG, "Primary values did contain \"__supplementary_data\" key!");
                } else if("__supplementary_field_names".equals(key)) {
                    Log.w(LOG_TAG, "Primary values did contain \"__supplementary_field_names\" key!");
                } else {
                    try {
                        ValueConverter.valueConverterForType(type).setIntoContentValues(rv, key, primaryValues.get(key));
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not perform insert into content values!", t);
                    }
                }
            }
            
            // With no secondary values at all, both supplementary columns are set to SQL NULL,
            // which the hexagon query treats as "no extra fields".
            if(secondaryValues.size() > 0) {
                try {
                    HashMap<String, Object> values = new HashMap<String, Object>(secondaryValues.size());
                    Set<String> secondaryKeys = secondaryValues.keySet();
                    iterator = secondaryKeys.iterator();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        Object value = secondaryValues.get(key);
                        // Null secondary values are dropped before serialisation, so they appear
                        // neither in the blob nor in the name list. If every value is null, the
                        // blob holds an empty map and the names column becomes "".
                        if (value != null) {
                            values.put(key, value);
                        }
                    }
                    // Any serialisation failure is caught and logged. Both supplementary columns
                    // are then absent from the ContentValues rather than set.
                    final byte[] list = SerializationUtils.serialize(values);
                    rv.put("__supplementary_data", list);
                    
                    final Set<String> keys = values.keySet();
                    final String keysAsString = joinStringSetIntoSingleEntity(keys);
                    rv.put("__supplementary_field_names", keysAsString);
                } catch(Throwable t) {
                    Log.e(LOG_TAG, "Could not serialize secondary data!", t);
                }
            } else {
                rv.putNull("__supplementary_data");
                rv.putNull("__supplementary_field_names");
            }
        }
        
        try {
            // Only filled when no user_id is present. It comes from the default session, and if
            // there is no session the column is left out.
            if(!rv.containsKey("user_id")) {
                Session session = SessionController.getDefaultSession();
                if(session != null) {
                    rv.put("user_id", session.getUserId());
                }
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Could not extract user id from session!", t);
        }
        
        // The day bucket that the timeline sections and DEFAULT_ORDER group on is computed by the
        // check-in itself unless a value is already supplied.
        if(!rv.containsKey("__timestamp_in_days")) {
            rv.put("__timestamp_in_days", Long.valueOf(checkIn.countTimestampInDays()));
        }
        
        return rv;
    }
    
    /**
     * Returns the number of rows for each day that match the WHERE clause in query, ordered from
     * the newest day. It returns null only when the database hands back no cursor, and it closes
     * the cursor before returning.
     */
    private int[] queryForSections(SQLiteDatabase db, String query, String[] queryArgs) {
        int[] sectionsQuery = null;
        
        String[] columns = new String[] {
                "COUNT(__timestamp_in_days)",
                "__timestamp_in_days" };
        String metaDataQuery = query;
        Cursor metadataCursor = db.query("check_ins",
                columns, metaDataQuery, queryArgs, "__timestamp_in_days",
                null, "__timestamp_in_days DESC", null);

        if (metadataCursor != null) {
            sectionsQuery = extractSectionsFromCursor(metadataCursor);
            
            metadataCursor.close();
        }
        
        return sectionsQuery;
    }
    
    /**
     * Sums the counts per day and returns them newest day first. Example: rows (day 3, count 2)
     * and (day 1, count 5) give keys 1→5 and 3→2 in the SparseIntArray. Read backwards, that
     * becomes [2, 5]. An empty cursor yields an empty array, never null.
     */
    @NonNull
    private int[] extractSectionsFromCursor(@NonNull Cursor metadataCursor) {
        final int count = metadataCursor.getCount();
        final int[] sectionsQuery;
        if (count > 0) {
            // SparseIntArray keeps its keys sorted ascending, whatever the order the rows arrive
            // in. Adding to the stored value also merges any repeated day.
            final SparseIntArray sparseIntArray = new SparseIntArray(count);
            int i;
            for (i = 0; i < count; ++i) {
                metadataCursor.moveToPosition(i);
                final int stampInDays = metadataCursor.getInt(1);
                int value = sparseIntArray.get(stampInDays, 0);
                value += metadataCursor.getInt(0);
                sparseIntArray.put(stampInDays, value);
            }
            sectionsQuery = new int[sparseIntArray.size()];
            //we need reverse order
            int j = 0;
            // Walking the indices from size()-1 down to 0 turns the ascending key order into
            // newest-day-first.
            for (i = sparseIntArray.size() - 1; i >= 0; --i, ++j) {
                sectionsQuery[j] = sparseIntArray.valueAt(i);
            }
        } else {
            sectionsQuery = new int[0];
        }
        return sectionsQuery;
    }
    
    /**
     * Builds a plain aggregate column, for example "AVG(weight) AS STAT_0".
     */
    private String statValueColumn(String method, String columnName, String resultColumnName) {
        return method + "(" + columnName + ") AS " + resultColumnName;
    }
    
    /**
     * Appends STRFTIME('%<c>', ts/1000+tz*3600, 'unixepoch'), the requested component of the local
     * wall-clock time. Example: a timestamp of 3600000 ms with timezone 2 gives 3600+7200 = 10800
     * s, so '%H' yields "03".
     */
    private void appendStrfTime(StringBuilder selectBuilder, char timeModificator, String timestampColumnName, String timezoneOffsetColumnName) {
        selectBuilder.append("STRFTIME('%");
        selectBuilder.append(timeModificator);
        selectBuilder.append("',");
        selectBuilder.append(timestampColumnName);
        //timestamp is in milliseconds, but STRFTIME requires seconds
        selectBuilder.append("/1000");
        //time zone offset is in hours, but STRFTIME requires seconds
        selectBuilder.append('+');
        selectBuilder.append(timezoneOffsetColumnName);
        selectBuilder.append("*3600,'unixepoch')");
    }
    
    /**
     * Appends an expression for milliseconds since local midnight, H*3600000 + M*60000 + S*1000.
     * For example, 13:45:10 becomes 49510000. Sub-second precision is dropped.
     */
    private void appendDayTimeAsMillis(StringBuilder selectBuilder, String timestampColumnName, String timezoneOffsetColumnName) {
        selectBuilder.append("CAST(");
        appendStrfTime(selectBuilder, 'H', timestampColumnName, timezoneOffsetColumnName);
        selectBuilder.append(" AS INTEGER)*3600000");
        selectBuilder.append("+CAST(");
        appendStrfTime(selectBuilder, 'M', timestampColumnName, timezoneOffsetColumnName);
        selectBuilder.append(" AS INTEGER)*60000");
        selectBuilder.append("+CAST(");
        appendStrfTime(selectBuilder, 'S', timestampColumnName, timezoneOffsetColumnName);
        selectBuilder.append(" AS INTEGER)*1000");
    }
    
    /**
     * Aggregates the time of day in milliseconds, for example AVG over every row's
     * ms-since-midnight, labelled resultColumnName.
     */
    private String statTimeOfDayColumn(String method, String timestampColumnName, String timezoneOffsetColumnName, String resultColumnName) {
        final StringBuilder selectBuilder;
        
        selectBuilder = new StringBuilder();
        selectBuilder.append(method);
        selectBuilder.append("(");
        appendDayTimeAsMillis(selectBuilder, timestampColumnName, timezoneOffsetColumnName);
        selectBuilder.append(") AS ");
        selectBuilder.append(resultColumnName);
        
        return selectBuilder.toString();
    }
    
    /**
     * Same as statTimeOfDayColumn, except that times at or after noon are shifted back one day.
     * This keeps values around midnight close together: 23:00 and 01:00 become -3600000 and
     * 3600000, and AVG gives 0 (midnight) instead of noon.
     */
    private String statTimeOfDayMidnightRoundedColumn(String method, String timestampColumnName, String timezoneOffsetColumnName, String resultColumnName) {
        final StringBuilder selectBuilder;
        
        selectBuilder = new StringBuilder();
        selectBuilder.append(method).append("(");
        selectBuilder.append("CASE WHEN STRFTIME('%H%M%S',").append(timestampColumnName).append("/1000");
        // The formatted time is a fixed-width "HHMMSS" string, so comparing it as a string against
        // "120000" gives the correct before-noon test.
        selectBuilder.append('+').append(timezoneOffsetColumnName).append("*3600,'unixepoch')<'120000' THEN ");
        appendDayTimeAsMillis(selectBuilder, timestampColumnName, timezoneOffsetColumnName);
        selectBuilder.append(" ELSE ");
        appendDayTimeAsMillis(selectBuilder, timestampColumnName, timezoneOffsetColumnName);
        selectBuilder.append("-86400000 END");
        
        selectBuilder.append(") AS ").append(resultColumnName);
        
        return selectBuilder.toString();
    }

    /**
     * Computes the statistics over all non-deleted check-ins, with no type, subtype or time
     * limits.
     */
    @Override
    public Number[] queryStatistics(Statistic[] statistics) {
        return queryStatistics(statistics, null, null, null, null);
    }

    /**
     * Runs one aggregate query that yields one value per Statistic, in the same order as the
     * array. Every row counted must have a non-null value in every requested property. Type and
     * subtype are bound as arguments, while the inclusive timestamp bounds are inlined as numbers.
     * The result is null if the cursor has no rows.
     */
    @Override
    public Number[] queryStatistics(Statistic[] statistics, String type, String subtype, Long fromTimestamp, Long toTimestamp) {
        Number[] rv = null;
        Log.v(LOG_TAG, "Beginning querying statistics");
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        long startNanos = -1, endNanos = -1;
        startNanos = System.nanoTime();
        
        Cursor cursor = null;                
        try {
            db.beginTransaction();
            
            StringBuilder queryBuilder = new StringBuilder();
            // Only type and subtype use bound arguments. The timestamps are numeric Longs written
            // directly into the SQL.
            List<String> queryArgs = new ArrayList<String>(2);
            queryBuilder.append("deleted").append(" = 0");
            if(type != null) {
                queryBuilder.append(" AND ").append("type").append(" = ?");
                queryArgs.add(type);
            }
            if(subtype != null) {
                queryBuilder.append(" AND ").append("subtype").append(" = ?");
                queryArgs.add(subtype);
            }
            if(fromTimestamp != null) {
                queryBuilder.append(" AND ").append("timestamp").append(" >= ").append(fromTimestamp);
            }
            if(toTimestamp != null) {
                queryBuilder.append(" AND ").append("timestamp").append(" <= ").append(toTimestamp);
            }
            
            String[] columns = new String[statistics.length];
            int i;
            for(i = 0; i < statistics.length; ++i) {
                // The IS NOT NULL filter is added for each statistic. With two statistics on
                // different properties, a row missing either value is left out of both aggregates.
                queryBuilder.append(" AND ").append(statistics[i].getProperty()).append(" IS NOT NULL");
                // Each aggregate is aliased STAT_0, STAT_1 and so on, so the result column i
                // corresponds to statistics[i].
                String method = STAT_METHODS.get(statistics[i].getMethod());
                switch(statistics[i].getType()) {
                    case VALUE:
                        columns[i] = statValueColumn(method, statistics[i].getProperty(), "STAT_" + i);
                        break;
                    case TIME_OF_DAY:
                        columns[i] = statTimeOfDayColumn(method, statistics[i].getProperty(), "timezone", "STAT_" + i);
                        break;
                    case TIME_OF_DAY_MIDNIGHT_ROUNDED:
                        columns[i] = statTimeOfDayMidnightRoundedColumn(method, statistics[i].getProperty(), "timezone", "STAT_" + i);
                        break;
                }
            }
            // No GROUP BY is used, so the aggregates collapse to a single row.
            cursor = db.query("check_ins",
                    columns, queryBuilder.toString(), queryArgs.toArray(new String[queryArgs.size()]),
                    null, null, null, null);
            
            // SQLite reports each aggregate's storage class. FLOAT becomes a Double and INTEGER a
            // Long, NULL stays null (for example AVG over no rows), and BLOB or TEXT are replaced
            // by 0 with a warning.
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                rv = new Number[cursor.getColumnCount()];
                for(i = 0; i < rv.length; ++i) {
                    //this returns column type
                    int columnType = cursor.getType(i);
                    switch(columnType) {
                    case Cursor.FIELD_TYPE_BLOB:
                        Log.w(LOG_TAG, "Blob column type returned for statistics! Filling in 0...!");
                        rv[i] = 0;
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        rv[i] = cursor.getDouble(i);
                        break;
                    case Cursor.FIELD_TYPE_INTEGER:
                        rv[i] = cursor.getLong(i);
                        break;
                    case Cursor.FIELD_TYPE_NULL:
                        rv[i] = null;
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        Log.w(LOG_TAG, "String column type returned for statistics! Filling in 0...!");
                        rv[i] = 0;
                        break;
                    default:
                        Log.w(LOG_TAG, "Unknown column type returned for statistics! Filling in null...!");
                        rv[i] = null;
                        break;
                    }
                }
            }
            
            db.setTransactionSuccessful();
        } finally {
            // The cursor is closed before the transaction ends. Any error from closing it is
            // swallowed so that endTransaction still runs.
            try {
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch(Throwable t) {}
            db.endTransaction();
        }

        endNanos = System.nanoTime();
        Log.v(LOG_TAG, "Finished querying statistics in "
                + (endNanos - startNanos) / 1000000.0 + " [ms]");
        return rv;
    }
    
    /**
     * Builds the timeline from three queries run in one transaction. They produce the per-day row
     * counts, the per-day hexagon counts and the full row cursor in DEFAULT_ORDER.
     * SQLTimelineCursor receives all three and relies on their shared newest-day-first order.
     */
    @Override
    public TimelineCursor queryTimeline() {
        TimelineCursor timelineCursor = null;
        Log.v(LOG_TAG, "Beginning querying timeline");
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        long startNanos = -1, endNanos = -1;
        startNanos = System.nanoTime();
        try {
            db.beginTransaction();

            String[] queryArgs = null;
            String[] columns = QUERY_COLUMNS;
            
            // The section sizes are the number of non-deleted rows in each day group, so their
            // total equals the row count of the main cursor.
            int[] sectionsData = queryForSections(db, "deleted = 0", queryArgs);
            
            int[] hexagonsSectionsData = null;
            // Each result row of the hexagon query holds its value c in column 0. The array holds
            // those values in the query's newest-day-first order.
            final Cursor hexagonsSectionMetadataCursor = db.rawQuery(QUERY_HEXAGONS_SECTIONS_METADATA, null);
            if(hexagonsSectionMetadataCursor != null) {
                final int count = hexagonsSectionMetadataCursor.getCount();
                hexagonsSectionsData = new int[count];
                for(int i = 0; i < count; ++i) {
                    hexagonsSectionMetadataCursor.moveToPosition(i);
                    hexagonsSectionsData[i] = hexagonsSectionMetadataCursor.getInt(0);
                }
                hexagonsSectionMetadataCursor.close();
            }
            
            // The returned cursor is handed out open, and the caller of queryTimeline owns it and
            // must close it.
            Cursor cursor = db.query("check_ins",
                    columns, "deleted = 0", queryArgs, null, null, DEFAULT_ORDER,
                    null);

            db.setTransactionSuccessful();
            
            CheckInsCursor checkInsCursor = new CheckInsCursor(cursor);
            timelineCursor = new SQLTimelineCursor(checkInsCursor, sectionsData, hexagonsSectionsData);
        } finally {
            db.endTransaction();
        }

        
        endNanos = System.nanoTime();
        Log.v(LOG_TAG, "Finished querying timeline in "
                + (endNanos - startNanos) / 1000000.0 + " [ms]");
        return timelineCursor;
    }
    
    /**
     * Ranks (type, subtype) pairs by how many check-ins were recorded in roughly the last month.
     * It reads them into a TreeSet, which orders them by ActivityPriority's own ordering.
     */
    @Override
    public SortedSet<ActivityPriority> queryForLatestActivityPriorities() {
        Log.v(LOG_TAG, "Beginning querying for latest activities priorities");
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        SortedSet<ActivityPriority> rv = new TreeSet<ActivityPriority>();
        long startNanos = -1, endNanos = -1;
        startNanos = System.nanoTime();
        try {
            db.beginTransaction();
            
            // The cutoff is the current time in the default time zone minus one calendar month,
            // passed in milliseconds as the single query argument.
            Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
            //subtract one month from current date
            calendar.add(Calendar.MONTH, -1);
            String param = String.valueOf(calendar.getTimeInMillis());
            
            Cursor cursor = db.rawQuery(QUERY_FOR_PRIORITIES, new String[] {param});
            if(cursor != null) {
                int count = cursor.getCount();
                int i;
                for(i = 0; i < count; ++i) {
                    try {
                        cursor.moveToPosition(i);
                        int priority = cursor.getInt(0);
                        String type = cursor.isNull(1) ? null : cursor.getString(1);
                        String subtype = cursor.isNull(2) ? null : cursor.getString(2);
                        ActivityPriority activityPriority = new ActivityPriority(type, subtype, priority);
                        // A pair that the TreeSet considers equal to one already added is not
                        // stored again. The rejection is logged. An error on any single row is
                        // logged and the loop moves on.
                        if(!rv.add(activityPriority)) {
                            Log.w(LOG_TAG, "Not added to priorities set: " + activityPriority + ". Set: " + rv);
                        }
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not extract activity priority from cursor!", t);
                    }
                }
                cursor.close();
            }
            
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        
        endNanos = System.nanoTime();
        Log.v(LOG_TAG, "Finished querying latest activities priorities in "
                + (endNanos - startNanos) / 1000000.0 + " [ms]");
        return rv;
    }

    /**
     * Runs with no row limit. types must be non-null, and an empty list means all types.
     */
    @Override
    public com.tellalio.android.argus.check_ins.CheckInsCursor queryAll(List<String> types) {
        return queryAll(types, null);
    }

    /**
     * Returns every non-deleted check-in, newest first, with no type filter and no limit.
     */
    @Override
    public CheckInsCursor queryAll() {
        return queryAll(Collections.<String> emptyList(), null);
    }

    /**
     * Filters by a list of types using one placeholder per type. For example, ["run", "walk"]
     * gives "deleted = 0 AND type IN (?,?)". types must not be null, because isEmpty() is called
     * on it directly. A null limit means no LIMIT clause, and the returned cursor is owned by the
     * caller.
     */
    @Override
    public CheckInsCursor queryAll(List<String> types, Integer limit) {
        Log.v(LOG_TAG, "Beginning querying all check ins");
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        long startNanos = -1, endNanos = -1;
        startNanos = System.nanoTime();
        String limitAsString = limit != null ? String.valueOf(limit) : null;
        CheckInsCursor rv;
        try {
            db.beginTransaction();
            
            String query = "deleted = 0";
            String[] queryArgs = null;
            if(!types.isEmpty()) {
                query += " AND type IN (";
                queryArgs = new String[types.size()];
                int index = 0;
                for(String type : types) {
                    query += "?,";
                    queryArgs[index++] = type;
                }
                // Strips the trailing comma left by the loop before closing the parenthesis.
                query = query.substring(0, query.length() - 1);
                query += ")";
            }
            
            String[] columns = QUERY_COLUMNS;

            Cursor cursor = db.query("check_ins",
                    columns, query, queryArgs, null,
                    null, DEFAULT_ORDER, 
                    limitAsString);

            db.setTransactionSuccessful();
            
            rv = new CheckInsCursor(cursor);
        } finally {
            db.endTransaction();
        }
        endNanos = System.nanoTime();
        
        Log.v(LOG_TAG, "Finished querying all check ins in "
                + (endNanos - startNanos) / 1000000.0 + " [ms]");
        return rv;
    }
    
    @Override
    public CheckInsCursor queryAll(List<String> types, Integer limit,
            long checkinsBeforeTs) {
        throw new IllegalArgumentException("Not implemented yet");
    }

    /**
     * Returns every live, non-deleted check-in with no extra filter.
     */
    @Override
    public CheckInsCursor queryLiveCheckIns() {
        return queryLiveCheckIns(null, null);
    }

    /**
     * Returns the live, non-deleted check-ins, optionally narrowed by one property. property is
     * concatenated into the SQL as a column name, while value is bound through toString(), and a
     * null value turns into an IS NULL test.
     */
    @Override
    public CheckInsCursor queryLiveCheckIns(String property, Object value) {
        Log.v(LOG_TAG, "Beginning querying live check ins by property \""
                + property + "\" value \"" + value + "\"");
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        long startNanos = -1, endNanos = -1;
        startNanos = System.nanoTime();
        CheckInsCursor rv;
        try {
            db.beginTransaction();

            String query = "live = 1 AND deleted = 0";
            String[] queryParams = null;
            // A property named live or deleted is ignored, so the base "live = 1 AND deleted = 0"
            // filter cannot be overridden.
            if (property != null && !"live".equals(property)
                    && !"deleted".equals(property)) {
                if (value != null) {
                    query += " AND " + property + " = ?";
                    queryParams = new String[1];
                    queryParams[0] = value.toString();
                } else {
                    query += " AND " + property + " IS NULL";
                }
            }

            String[] columns = QUERY_COLUMNS;

            Cursor cursor = db.query("check_ins",
                    columns, query, queryParams, null, null, DEFAULT_ORDER,
                    null);

            db.setTransactionSuccessful();

            rv = new CheckInsCursor(cursor);
        } finally {
            db.endTransaction();
        }

        endNanos = System.nanoTime();
        Log.v(LOG_TAG, "Finished querying live check ins by property \""
                + property + "\" value \"" + value + "\" in " + (endNanos - startNanos)
                / 1000000.0 + " [ms]");
        return rv;
    }

    @Override
    public CheckInsCursor queryLiveCheckInsFromThisDevice() {
        return queryLiveCheckInsFromThisDevice(null, null);
    }

    /**
     * Like queryLiveCheckIns, but also limited to rows with the fixed client_id and a remoteid
     * that starts with this device's prefix.
     */
    @Override
    public CheckInsCursor queryLiveCheckInsFromThisDevice(String property,
            Object value) {
        Log.v(LOG_TAG,
                "Beginning querying live check ins from this device");
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        long startNanos = -1, endNanos = -1;
        startNanos = System.nanoTime();
        CheckInsCursor rv;
        try {
            db.beginTransaction();

            // The device prefix is concatenated directly into a LIKE pattern, followed by '%', so
            // any remoteid starting with that prefix matches.
            String query = "live = 1 AND "
                    + "client_id = '"
                    + "com.tellalio.android.argus' AND deleted"
                    + " = 0 AND remoteid LIKE '"
                    + APIObjectUtils.getDeviceSpecificRemoteIdPrefix() + "%'";
            String[] queryParams = null;
            // The optional property filter skips every column that the base clause already
            // constrains, so it cannot widen the device, live or deleted conditions.
            if (property != null && !"live".equals(property)
                    && !"deleted".equals(property)
                    && !"remoteid".equals(property)
                    && !"client_id".equals(property)) {
                if (value != null) {
                    query += " AND " + property + " = ?";
                    queryParams = new String[1];
                    queryParams[0] = value.toString();
                } else {
                    query += " AND " + property + " IS NULL";
                }
            }

            String[] columns = QUERY_COLUMNS;

            Cursor cursor = db.query("check_ins",
                    columns, query, queryParams, null, null, DEFAULT_ORDER,
                    null);

            db.setTransactionSuccessful();

            rv = new CheckInsCursor(cursor);
        } finally {
            db.endTransaction();
        }

        endNanos = System.nanoTime();
        Log.v(LOG_TAG,
                "Finished querying live check ins from this device in "
                        + (endNanos - startNanos) / 1000000.0 + " [ms]");
        return rv;
    }

    /**
     * Equality lookup that leaves out soft-deleted rows.
     */
    @Override
    public CheckInsCursor queryByProperty(
            String property, Object value) {
        return queryByProperty(property, value, false);
    }

    /**
     * Returns the check-ins whose property equals value, or is NULL when value is null. The
     * property name is spliced into the SQL, and a null property returns null without opening the
     * database. includeDeleted drops the "deleted = 0" condition.
     */
    @Override
    public CheckInsCursor queryByProperty(String property, Object value,
            boolean includeDeleted) {
        Log.v(LOG_TAG,
                "Beginning querying check ins by property");
        long startNanos = -1, endNanos = -1;
        startNanos = System.nanoTime();
        CheckInsCursor rv = null;
        if(property != null) {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();

            try {
                db.beginTransaction();

                String query;
                String[] queryArgs;
                if (includeDeleted) {
                    if (value == null) {
                        query = property + " IS NULL";
                        queryArgs = null;
                    } else {
                        query = property + " = ?";
                        queryArgs = new String[] { value.toString() };
                    }
                } else {
                    if (value == null) {
                        query = property + " IS NULL AND deleted = 0";
                        queryArgs = null;
                    } else {
                        query = property + " = ? AND deleted = 0";
                        queryArgs = new String[] { value.toString() };
                    }
                }

                String[] columns = QUERY_COLUMNS;
                Cursor cursor = db
                        .query("check_ins", columns, query,
                                queryArgs, null, null,
                                DEFAULT_ORDER, null);
                db.setTransactionSuccessful();
                rv = new CheckInsCursor(cursor);
            } finally {
                db.endTransaction();
            }
        }
        
        endNanos = System.nanoTime();
        Log.v(LOG_TAG,
                "Finished querying check ins by property " + (endNanos - startNanos)
                        / 1000000.0 + " [ms]");
        return rv;
    }

    /**
     * Filters non-deleted rows by an exact __timestamp_in_days (inlined as a number) and by type
     * and subtype (bound as arguments). Each filter is applied only when it is non-null, so
     * passing all nulls returns every non-deleted row.
     */
    @Override
    public CheckInsCursor queryByType(String type, String subtype, Long timestampInDays) {
        Log.v(LOG_TAG,
                "Beginning querying check ins by type");
        long startNanos = -1, endNanos = -1;
        startNanos = System.nanoTime();
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        CheckInsCursor rv;
        try {
            db.beginTransaction();
            
            final StringBuilder query = new StringBuilder();
            query.append("deleted").append("=0");
            List<String> queryArgs = new ArrayList<String>(2);
            if (timestampInDays != null) {
                query.append(" AND ").append("__timestamp_in_days").append('=').append(timestampInDays);
            }
            if(type != null) {
                query.append(" AND ").append("type").append("=?");
                queryArgs.add(type);
            }
            if(subtype != null) {
                query.append(" AND ").append("subtype").append("=?");
                queryArgs.add(subtype);
            }
            String[] columns = QUERY_COLUMNS;
            
            final String[] queryArgsArray = new String[queryArgs.size()];
            queryArgs.toArray(queryArgsArray);
            Cursor cursor = db
                    .query("check_ins", columns,
                            query.toString(), queryArgsArray, null, null,
                            DEFAULT_ORDER, null);
            db.setTransactionSuccessful();
            rv = new CheckInsCursor(cursor);
        } finally {
            db.endTransaction();
        }

        endNanos = System.nanoTime();
        Log.v(LOG_TAG,
                "Finished querying check ins by type " + (endNanos - startNanos)
                        / 1000000.0 + " [ms]" + " type: " + type + " tsInDays:" + timestampInDays);
        return rv;
    }

    /**
     * The day-named bounds are compared, inclusively, against the timestamp column and inlined as
     * numbers. Note the parameter order: the upper bound comes before the lower one. Type and
     * subtype are bound only when they are non-null.
     */
    @Override
    public CheckInsCursor queryByType(String type, String subtype,
            Long toTimestampInDays, Long fromTimestampInDays) {
        Log.v(LOG_TAG,
                "Beginning querying check ins by type");
        long startNanos = -1, endNanos = -1;
        startNanos = System.nanoTime();
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        CheckInsCursor rv;
        try {
            db.beginTransaction();
            
            final StringBuilder query = new StringBuilder();
            query.append("deleted").append("=0");
            List<String> queryArgs = new ArrayList<String>(2);
            if(fromTimestampInDays != null) {
                query.append(" AND ").append("timestamp").append(" >= ").append(fromTimestampInDays);
            }
            if(toTimestampInDays != null) {
            	query.append(" AND ").append("timestamp").append(" <= ").append(toTimestampInDays);
            }
            if(type != null) {
                query.append(" AND ").append("type").append("=?");
                queryArgs.add(type);
            }
            if(subtype != null) {
                query.append(" AND ").append("subtype").append("=?");
                queryArgs.add(subtype);
            }
            String[] columns = QUERY_COLUMNS;
            
            final String[] queryArgsArray = new String[queryArgs.size()];
            queryArgs.toArray(queryArgsArray);
            Cursor cursor = db
                    .query("check_ins", columns,
                    		query.toString(), queryArgsArray, null, null,
                            DEFAULT_ORDER, null);
            db.setTransactionSuccessful();
            rv = new CheckInsCursor(cursor);
        } finally {
            db.endTransaction();
        }

        endNanos = System.nanoTime();
        Log.v(LOG_TAG,
                "Finished querying check ins by type " + (endNanos - startNanos)
                        / 1000000.0 + " [ms]");
        return rv;
    }

	/**
	 * Hands the readable database to AvailableCheckInsRetriever, which works out the months that
	 * have check-ins for the given app.
	 */
	public List<MonthAndYear> getAvailableCheckins(App app) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		AvailableCheckInsRetriever retriever = new AvailableCheckInsRetriever();
		return retriever.getMonthsWithCheckins(db, app);
	}

	/**
	 * Wraps one check-in in a one-element list so that the single-item write methods share
	 * execute() with the batch versions.
	 */
	private List<ICheckIn> newList(@NonNull ICheckIn checkIn) {
        ArrayList<ICheckIn> list = new ArrayList<ICheckIn>(1);
        list.add(checkIn);
        return list;
    }
    
    /**
     * Stateless operation strategies, created once for each instance and reused by every put,
     * insert, update and delete call.
     */
    private SQLOperation mInsertSQLOperation = new InsertSQLOperation();
    private SQLOperation mPutSQLOperation = new PutSQLOperation();
    private SQLOperation mUpdateSQLOperation = new UpdateSQLOperation();
    private SQLOperation mDeleteSQLOperation = new DeleteSQLOperation();
    
    /**
     * Returns true when the upsert for this one check-in reported success.
     */
    @Override
    public boolean put(@NonNull ICheckIn checkIn) {
        return execute(newList(checkIn), mPutSQLOperation).size() > 0;
    }

    @Override
    public List<ICheckIn> put(@NonNull List<ICheckIn> checkIns) {
        return execute(checkIns, mPutSQLOperation);
    }

    @Override
    public boolean insert(@NonNull ICheckIn checkIn) {
        return execute(newList(checkIn), mInsertSQLOperation).size() > 0;
    }

    @Override
    public List<ICheckIn> insert(@NonNull List<ICheckIn> checkIns) {
        return execute(checkIns, mInsertSQLOperation);
    }

    /**
     * Returns true only when an existing row with the same remoteid was updated. The version rule
     * is explained at UpdateSQLOperation.
     */
    @Override
    public boolean update(ICheckIn checkIn) {
        return execute(newList(checkIn), mUpdateSQLOperation).size() > 0;
    }

    @Override
    public List<ICheckIn> update(List<ICheckIn> checkIns) {
        return execute(checkIns, mUpdateSQLOperation);
    }

    @Override
    public boolean delete(@NonNull ICheckIn checkIn) {
        return execute(newList(checkIn), mDeleteSQLOperation).size() > 0;
    }

    @Override
    public List<ICheckIn> delete(@NonNull List<ICheckIn> checkIns) {
        return execute(checkIns, mDeleteSQLOperation);
    }
    
    /**
     * Applies an operation to each check-in inside one write transaction and returns those whose
     * operation reported success, in input order. An SQLException on one row is logged and the
     * loop continues, so the transaction still commits the others. Any other exception, such as
     * the column assertion in extractContentValues, leaves the method before
     * setTransactionSuccessful and rolls the whole batch back. A null or empty input returns an
     * immutable empty list without opening the database.
     */
    @NonNull
    private List<ICheckIn> execute(@NonNull List<ICheckIn> checkIns, @NonNull SQLOperation operation) {
        final List<ICheckIn> result;
        if(checkIns != null && checkIns.size() > 0) {
            result = new ArrayList<ICheckIn>(checkIns.size());
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                for (ICheckIn checkIn : checkIns) {
                    ContentValues cv = extractContentValues(checkIn);
                    try {
                        if (operation.execute(db, cv)) {
                            result.add(checkIn);
                        }
                    } catch (SQLException sql) {
                        Log.e(LOG_TAG, "Could not insert record!\n" + cv, sql);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            result = Collections.emptyList();
        }
        
        return result;
    }

    /**
     * Drops and recreates the schema through the helper in one transaction. On any failure the
     * error is logged and the transaction rolls back, so the old tables stay in place.
     */
    @Override
    public void clear() {
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            mDBHelper.onDestroy(db);
            mDBHelper.onCreate(db);
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not clear database!", t);
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * One write against check_ins for one row of values, returning whether the row counts as
     * successfully written.
     */
    interface SQLOperation {
        boolean execute(@NonNull SQLiteDatabase database, @NonNull ContentValues contentValues);
    }
    
    /**
     * Plain insert. SQLiteDatabase.insert returns -1 on error, which maps to false.
     */
    static class InsertSQLOperation implements SQLOperation {
        @Override
        public boolean execute(@NonNull SQLiteDatabase database, @NonNull ContentValues contentValues) {
            return database.insert("check_ins", null, contentValues) != -1;
        }
    }
    
    /**
     * Upsert keyed by remoteid. Values without a remoteid are rejected with false.
     */
    static class PutSQLOperation implements SQLOperation {
        @Override
        public boolean execute(@NonNull SQLiteDatabase database, @NonNull ContentValues contentValues) {
            String remoteId = contentValues.getAsString("remoteid");
            boolean rv;
            if(remoteId != null) {
                Integer version = contentValues.getAsInteger("version");
                String whereClause;
                String[] selectionArgs;
                // When a version is supplied, only a stored row whose version is at most the
                // incoming one is overwritten. For example, stored version 3 with incoming 5
                // updates, but stored 5 with incoming 3 matches nothing.
                if(version != null) {
                    whereClause = "remoteid = ? AND version <= ?";
                    selectionArgs = new String[] {remoteId, String.valueOf(version)};
                } else {
                    whereClause = "remoteid = ?";
                    selectionArgs = new String[] {remoteId};
                }
                int count = database.updateWithOnConflict("check_ins", contentValues, whereClause, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                rv = count > 0;
                // When nothing was updated, either because no row had that remoteid or because the
                // version check filtered it out, an insert with CONFLICT_IGNORE is tried, and its
                // returned row id decides the result.
                if(!rv) {
                    long conflicting = database.insertWithOnConflict("check_ins", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                    rv = conflicting != 0;
                }
            } else {
                rv = false;
            }
            return rv;
        }
    }
    
    /**
     * Updates an existing row by remoteid and never inserts. Without a remoteid the result is
     * false.
     */
    static class UpdateSQLOperation implements SQLOperation {
        @Override
        public boolean execute(@NonNull SQLiteDatabase database, @NonNull ContentValues contentValues) {
            boolean rv = true;
            String remoteId = contentValues.getAsString("remoteid");
            if(remoteId != null) {
                String whereClause;
                String[] selectionArgs;
                Integer version = contentValues.getAsInteger("version");
                if(version != null) {
                    whereClause = "remoteid = ? AND version <= ?";
                    selectionArgs = new String[] {remoteId, String.valueOf(version)};
                } else {
                    whereClause = "remoteid = ?";
                    selectionArgs = new String[] {remoteId};
                }
                // Uses the same version rule as PutSQLOperation. The result is true only when at
                // least one row was changed.
                int count = database.updateWithOnConflict("check_ins", contentValues, whereClause, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
                rv = count > 0;
            } else {
                rv = false;
            }

            return rv;
        }
    }
    
    /**
     * Removes the row outright by remoteid, as opposed to the deleted flag the queries filter on.
     * Without a remoteid the result is false.
     */
    static class DeleteSQLOperation implements SQLOperation {
        @Override
        public boolean execute(@NonNull SQLiteDatabase database, @NonNull ContentValues contentValues) {
            boolean rv = true;
            String remoteId = contentValues.getAsString("remoteid");
            if(remoteId != null) {
                // No version is checked, so every row with this remoteid is removed, whatever its
                // version.
                int deleteCount = database.delete("check_ins", "remoteid = ?", new String[] {remoteId});
                rv = deleteCount > 0;
            } else {
                rv = false;
            }
            return rv;
        }
    }
    
}
