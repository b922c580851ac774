// Stand-in for com.google.android.gms.fitness.HistoryApi of play-services-fitness (not served by any registry here).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The fitness history, kept in memory: inserted data sets are stored in order.
 */
public final class HistoryApi {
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
}
