/*
 * Lists, in sorted order, the months that have at least one check-in of the given app's type in
 * the local check_ins table. The query uses SQLite strftime to turn the millisecond timestamp
 * column into local-time month and year text, then groups on both. Each result row is parsed into
 * a MonthAndYear.
 */
package com.tellalio.android.argus.reports;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.tellalio.android.argus.settings.MonthAndYear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.Assert;

/**
 * Helper to retrieve available check ins
 */

public final class AvailableCheckInsRetriever {


    private static final String LOG_TAG = AvailableCheckInsRetriever.class.getSimpleName();

    public static final String TABLE = "check_ins";

    // Column names
    private final String TIMESTAMP_COLUMN = "timestamp";

    final private String TYPE_COLUMN = "type";

    private final String YEAR_FORMAT = "%Y";

    private final String MONTH_FORMAT = "%m";


    @NonNull
    public List<MonthAndYear> getMonthsWithCheckins(@NonNull SQLiteDatabase database, @NonNull App forApp) {
        Assert.assertNotNull("database", database);
        Assert.assertNotNull("forApp", forApp);

        List<MonthAndYear> availableMonthsAndYears = new ArrayList<>();

        String query = getQuery();
        Cursor cursor = null;

        try {
            final String type;
            //If argus app is glucose type switch from insight to glucose reports
            if ("argus".equalsIgnoreCase("GB")) {
                type = "glucose";
            } else {
                type = forApp.getExpectedCheckinType();
            }
            // The type is bound as a query parameter rather than written into the SQL.
            cursor = database.rawQuery(query, new String[]{type});

            while (cursor.moveToNext()) {
                // Column 0 is the month and column 1 the year, matching the SELECT order; strftime
                // gives zero-padded text such as "03", which parseInt reads as 3.
                int month = Integer.parseInt(cursor.getString(0));
                int year = Integer.parseInt(cursor.getString(1));
                // The month is stored one lower, so "03" becomes 2 and "12" becomes 11.
                MonthAndYear monthAndYear = new MonthAndYear(month - 1, year);
                availableMonthsAndYears.add(monthAndYear);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The query has no ORDER BY, so the order comes from MonthAndYear's compareTo.
        Collections.sort(availableMonthsAndYears);
        return availableMonthsAndYears;
    }

    /**
     * Query to SQLiteDatabase that retrieve distinct month and year from check ins table.
     *
     */
    @NonNull
    private String getQuery() {

        String[] columns = new String[]{getFunction(MONTH_FORMAT) + " AS month", getFunction(YEAR_FORMAT) + " AS year"};

        StringBuilder queryBuilder = new StringBuilder();

        // The finished text is: SELECT <month expr> AS month, <year expr> AS year FROM check_ins
        // WHERE type = ? GROUP BY year, month.
        queryBuilder.append("SELECT ")  // SELECT
                .append(TextUtils.join(", ", columns))      // %m, %Y
                .append(" FROM ")       // FROM
                .append(TABLE)          // check_ins
                .append(" WHERE ")      //WHERE
                .append(TYPE_COLUMN)    // type
                .append(" = ? ")        // check-in type
                .append(" GROUP BY ")   // GROUP_BY
                .append("year")         // year
                .append(", ")           //,
                .append("month");       // month

        return queryBuilder.toString();
    }


    private String getFunction(String timeFormat) {
        // timestamp holds milliseconds, so it is divided by 1000 for 'unixepoch'; 'localtime'
        // makes months split at the device's local midnight rather than at UTC midnight.
        return String.format("strftime('%s', %s / 1000, 'unixepoch', 'localtime')", timeFormat, TIMESTAMP_COLUMN);
    }
}
