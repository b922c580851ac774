/*
 * Keeps a growing list of archived reports, fetched one span range at a time through
 * ReportRequester, and notifies watchers whenever the list changes. loadLatest fetches the range
 * that was current when the collection was built. loadOlder moves the MonthSpanRangeController
 * back one range, fetches that range, and rolls the move back if the request fails. While a
 * request is in flight, loadingNow makes both load methods do nothing, so calls are dropped rather
 * than queued. Fetched reports are merged by id and the list is sorted; watchers run before
 * loadingNow is cleared.
 */
package com.tellalio.android.argus.reports;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.utils.span_range.MonthSpanRangeController;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

public class ArchivedReportsCollection {

    public interface DataChangedListener {

        public void onDataChanged();

    }


    private final MonthSpanRangeController spanRangeController = new MonthSpanRangeController();

    private final UserProfile userProfile;

    private final App app;

    /**
     * Captured once; load compares against this exact object, not its value, to tell a latest load
     * from an older one.
     */
    private final TimeSpanRange currentRange;

    private List<ReportData> archivedReports = new ArrayList<>();

    private List<DataChangedListener> dataChangedListeners = new ArrayList<>();

    private boolean loadingNow = false;

    /**
     * Only ever receives failures; successes go straight into the list.
     */
    private API.OnAPIAsyncResponse<List<ReportData>> mFailureListener;

    public void setFailureListener(API.OnAPIAsyncResponse<List<ReportData>> failureListener) {
        this.mFailureListener = failureListener;
    }

    public ArchivedReportsCollection(@NonNull App app, @NonNull UserProfile userProfile) {
        Assert.assertNotNull("userProfile", userProfile);
        Assert.assertNotNull("app", app);
        this.userProfile = userProfile;
        this.app = app;
        currentRange = spanRangeController.getSpanRange();
    }

    public ReportData get(int position) {
        return archivedReports.get(position);
    }

    public int size() {
        return archivedReports.size();
    }

    /**
     * Load reports of the current span range.
     */
    public void loadLatest() {
        if (!loadingNow) {
            load(currentRange);
        }
    }

    /**
     * Move to the previous span range, if any, and load its reports.
     */
    public void loadOlder() {
        if (!loadingNow && spanRangeController.hasPrevSpanRange()) {
            spanRangeController.moveToPrevSpanRange();
            load(spanRangeController.getSpanRange());
        }
    }

    private void load(TimeSpanRange timeSpanRange) {
        loadingNow = true;
        final boolean movedBack = timeSpanRange != currentRange;
        // Only a copy is shortened: its end moves one millisecond earlier, so 1000..5000 is
        // requested as 1000..4999, while the controller's range stays unchanged.
        timeSpanRange = new TimeSpanRange(timeSpanRange.getFromTimestamp(), timeSpanRange.getToTimestamp() - 1);
        ReportRequester requester = new ReportRequester(app, timeSpanRange);
        requester.retrieveArchivedReports(userProfile, new API.OnAPIAsyncResponse<List<ReportData>>() {

            @Override
            public void onAPIRequestSuccess(APIRequest<List<ReportData>> request, List<ReportData> response) {
                onReportsFetched(response);
            }

            @Override
            public void onAPIRequestFailure(APIRequest<List<ReportData>> request, APIException exception) {
                loadingNow = false;
                if (movedBack) {
                    // Undoing the step back lets a later loadOlder retry the same range instead of
                    // skipping it.
                    spanRangeController.moveToNextSpanRange();
                }
                if (mFailureListener != null) {
                    mFailureListener.onAPIRequestFailure(request, exception);
                }
            }
        });
    }

    private void onReportsFetched(List<ReportData> response) {
        // With reports a and b held and a response of b and c, only c is appended.
        Set<String> idsOfCurrentlyLoadedReports = new HashSet<>();
        for (ReportData each : archivedReports) {
            idsOfCurrentlyLoadedReports.add(each.getId());
        }

        List<ReportData> newReports = new ArrayList<>();
        for (ReportData fromApi : response) {
            if (!idsOfCurrentlyLoadedReports.contains(fromApi.getId())) {
                newReports.add(fromApi);
            }
        }

        archivedReports.addAll(newReports);
        // Sorting relies on ReportData being Comparable; its compareTo fixes the display order.
        Collections.sort(archivedReports);
        notifyDataChanged();
        // Cleared only after the watchers have run, so a watcher that calls loadOlder from inside
        // onDataChanged is ignored.
        loadingNow = false;
    }

    /**
     * Add data watcher.
     */
    public synchronized void addDataWatcher(DataChangedListener listener) {
        dataChangedListeners.add(listener);
    }

    /**
     * Clear all data watchers.
     */
    public synchronized void clearDataWatchers() {
        dataChangedListeners.clear();
    }

    /*
    * Returns if list has reports
    * @return - boolean of report list empty
    * */
    public boolean isEmpty() {
        return archivedReports.isEmpty();
    }


    private synchronized void notifyDataChanged() {
        // preventing from race condition
        Set<DataChangedListener> listenersSnapshot = new HashSet<>(dataChangedListeners);
        // The snapshot lets a watcher add or clear watchers during the loop without a
        // ConcurrentModificationException. Because it is a HashSet, a watcher added twice is
        // called only once, and in no fixed order.
        for (DataChangedListener listener : listenersSnapshot) {
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    }
}
