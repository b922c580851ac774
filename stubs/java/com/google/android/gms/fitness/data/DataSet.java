// Stand-in for com.google.android.gms.fitness.data.DataSet of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data points of one data source.
 */
public final class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> dataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        if (dataSource == null) {
            throw new NullPointerException("DataSource should be specified");
        }
        return new DataSet(dataSource);
    }

    public DataType getDataType() {
        return dataSource.dataType;
    }

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(dataPoints);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(dataSource);
    }

    /**
     * Only the data source is checked here, by identity; the library's DataSet.add also rejects a
     * point whose values or times are invalid.
     */
    public void add(DataPoint dataPoint) {
        if (dataPoint.dataSource != dataSource) {
            throw new IllegalArgumentException("Conflicting data sources found");
        }
        dataPoints.add(dataPoint);
    }
}
