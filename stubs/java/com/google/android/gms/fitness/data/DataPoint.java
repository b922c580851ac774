// Stand-in for com.google.android.gms.fitness.data.DataPoint of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

/**
 * One reading of a data source: a value per field of its data type, and its time (in
 * nanoseconds, as an instant or as a start..end interval).
 */
public final class DataPoint {
    final DataSource dataSource;
    private final Value[] values;
    private long startTimeNanos;
    private long endTimeNanos;

    DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        values = new Value[dataSource.dataType.fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Value(dataSource.dataType.fields.get(i).format);
        }
    }

    public Value getValue(Field field) {
        int index = dataSource.dataType.fields.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException(field.name + " not a field of " + dataSource.dataType.name);
        }
        return values[index];
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(endTimeNanos, TimeUnit.NANOSECONDS);
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit timeUnit) {
        endTimeNanos = timeUnit.toNanos(timestamp);
        startTimeNanos = 0;
        return this;
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        startTimeNanos = timeUnit.toNanos(startTime);
        endTimeNanos = timeUnit.toNanos(endTime);
        return this;
    }
}
