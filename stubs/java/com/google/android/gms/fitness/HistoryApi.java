// Stand-in for com.google.android.gms.fitness.HistoryApi of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.result.DailyTotalResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The fitness history, kept in memory: inserted data sets are stored in order.
 */
public final class HistoryApi {
    /** Data source type of data computed from other data, as a daily total is. */
    private static final int TYPE_DERIVED = 1;

    private final List<DataSet> dataSets = new ArrayList<>();

    HistoryApi() {
    }

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (dataSet == null) {
            throw new IllegalArgumentException("Must set the data set");
        }
        synchronized (dataSets) {
            dataSets.add(dataSet);
        }
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS, client);
    }

    /**
     * Today's total of a step-count data type: the sum of the steps of the inserted points of that
     * type whose (end) time lies in the current day of the device's time zone, as one data point
     * spanning midnight to now.
     */
    public PendingResult<DailyTotalResult> readDailyTotal(GoogleApiClient client, DataType dataType) {
        // Any other type throws here, while Google Fit's daily total also serves other types, such
        // as calories.
        if (dataType != DataType.TYPE_STEP_COUNT_DELTA) {
            throw new IllegalArgumentException("Only step counts have a daily total here");
        }
        Calendar midnight = Calendar.getInstance();
        long now = midnight.getTimeInMillis();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long dayStart = midnight.getTimeInMillis();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = midnight.getTimeInMillis();

        long steps = 0;
        synchronized (dataSets) {
            for (DataSet dataSet : dataSets) {
                if (dataSet.getDataType() != dataType) {
                    continue;
                }
                for (DataPoint dataPoint : dataSet.getDataPoints()) {
                    long time = dataPoint.getEndTime(TimeUnit.MILLISECONDS);
                    if (time >= dayStart && time < dayEnd) {
                        steps += dataPoint.getValue(Field.FIELD_STEPS).asInt();
                    }
                }
            }
        }

        DataSet total = DataSet.create(new DataSource.Builder()
                .setDataType(dataType)
                .setType(TYPE_DERIVED)
                .build());
        DataPoint point = total.createDataPoint();
        point.getValue(Field.FIELD_STEPS).setInt((int) Math.min(steps, Integer.MAX_VALUE));
        point.setTimeInterval(dayStart, now, TimeUnit.MILLISECONDS);
        total.add(point);
        return PendingResults.immediatePendingResult(new DailyTotalResult(Status.RESULT_SUCCESS, total), client);
    }
}
