/*
 * Builds the totals screen from a bound CheckInsSyncService and pushes the results to a
 * TotalInsightsScreen. onCreate binds the service. Once it connects, loadData queries local
 * heart-rate check-ins, and loadDataFromApi stores their count and oldest date. It then either
 * stops or asks the service for older check-ins, calling itself again from the load callback until
 * nothing older remains or until the caller wanted local data only. The sleep total comes from a
 * separate asynchronous SUM query. Button, caption and spinner state reach the screen through
 * refresh, which maps one of three state constants onto them.
 */
package com.tellalio.android.argus.insights.totals;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.CheckIns;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.request.CheckInsRequest;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.db.Statistic;
import com.tellalio.android.argus.db.StatisticMethod;
import com.tellalio.android.argus.db.StatisticType;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.exceptions.ExceptionHandlerResolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

import org.joda.time.DateTimeZone;

public class TotalInsightsPresenter {
    private static final String LOG_TAG = TotalInsightsPresenter.class.getSimpleName();

    /**
     * Shown as the "includes data since" date when the oldest check-in date is not known.
     */
    public static final String UNKNOWN = "?";

    private final TotalInsightsScreen screen;

    /**
     * Null until a load finds at least one check-in; while it is null, refreshTimeSince shows
     * UNKNOWN. The time zone beside it comes from that same oldest check-in.
     */
    private Long oldestCheckinTimestamp;
    private DateTimeZone oldestCheckinTimezone;

    private TotalsAdapter adapter;
    /**
     * Set in onCreate and cleared on unbind; onServiceConnected checks it, so a connection that
     * arrives after onDestroy starts no load.
     */
    private ServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected;
     * loadHeartRateCountFromDatabase checks it before querying.
     */
    private CheckInsSyncService service;

    /**
     * These two objects are the same ones the adapter's list holds, so loads change their value
     * fields in place and notifyDataSetChanged redraws them.
     */
    private final TotalsItems.TotalSleepDuration totalSleepDuration = new TotalsItems.TotalSleepDuration("SLEEP");
    private final TotalsItems.TotalHeartMeasurementsCount totalHeartMeasurements = new TotalsItems.TotalHeartMeasurementsCount("HEART RATE");

    /**
     * States passed to refresh. CAN_REQUEST_MORE enables the button. CANT_REQUEST_MORE_LOADING
     * disables it and shows the spinner. CANT_REQUEST_MORE_LOADED_ALL disables it and switches to
     * the load_all_data_imposible caption.
     */
    private static final int CAN_REQUEST_MORE = 1;
    private static final int CANT_REQUEST_MORE_LOADING = 2;
    private static final int CANT_REQUEST_MORE_LOADED_ALL = 3;

    public TotalInsightsPresenter(@NonNull TotalInsightsScreen screen) {
        Assert.assertNotNull("screen", screen);
        this.screen = screen;
    }

    public void onCreate() {
        serviceConnection = new ServiceConnectionImplementation();
        bindService(true);
    }

    public void onCreateView() {
        // Draws whatever values are held so far, with the button enabled; the date shows "?" until
        // a load has found a check-in.
        refresh(CAN_REQUEST_MORE);
    }

    public void onDestroy() {
        bindService(false);
    }

    public void setUpList(@NonNull RecyclerView recyclerView) {
        Assert.assertNotNull("recyclerView", recyclerView);
        // The adapter gets a list backed by the two shared item fields, so later value changes
        // need no new list.
        adapter = new TotalsAdapter(getItems());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapContentLayoutManager(screen.getActivity()));
    }

    // Called by screen (view) callbacks

    public void loadAllData() {
        // Shows the spinner and disables the button at once, before the database query returns;
        // loadData(true) then keeps requesting older pages.
        refresh(CANT_REQUEST_MORE_LOADING);
        loadData(true);
    }

    // Private methods

    private void bindService(boolean bind) {
        Context activity = screen.getActivity();

        // With no activity, both binding and unbinding are skipped, and serviceConnection then
        // stays set.
        if(activity != null) {
            if (bind) {
                activity.bindService(
                        new Intent(activity, CheckInsSyncService.class),
                        serviceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT | Context.BIND_IMPORTANT);

            } else if (serviceConnection != null) {
                activity.unbindService(serviceConnection);
                // Clearing the field makes a late onServiceConnected do nothing and keeps a second
                // call from unbinding again.
                serviceConnection = null;
            }
        }
    }

    private List<TotalsItems.TotalsItem> getItems() {
        return Arrays.<TotalsItems.TotalsItem>asList(
                totalSleepDuration,
                totalHeartMeasurements);
    }

    public void refresh(int canRequestMore) {
        // A missing or finishing activity skips every update, so a late callback cannot write into
        // views that are gone.
        if (!isGoneOrFinishing(screen)) {
            refreshListContents();
            refreshTimeSince();

            // Example: CANT_REQUEST_MORE_LOADING gives the load_all_data caption, a disabled
            // button and a visible spinner. CANT_REQUEST_MORE_LOADED_ALL gives the imposible
            // caption, a disabled button and no spinner.
            boolean buttonEnabled = canRequestMore == CAN_REQUEST_MORE;
            int resourceId = canRequestMore == CANT_REQUEST_MORE_LOADED_ALL
                    ? R.string.load_all_data_imposible : R.string.load_all_data;
            screen.setLoadButtonCaption(resourceId);
            screen.setLoadButtonEnabled(buttonEnabled);
            screen.showSpinner(canRequestMore == CANT_REQUEST_MORE_LOADING);
        }
    }

    private void refreshTimeSince() {
        // Uses the default date format; the oldest check-in's zone replaces the default zone when
        // one is known.
        DateFormat format = SimpleDateFormat.getDateInstance();
        if (oldestCheckinTimezone != null) {
            format.setTimeZone(oldestCheckinTimezone.toTimeZone());
        }

        String since = oldestCheckinTimestamp != null ?
                format.format(oldestCheckinTimestamp) : UNKNOWN;
        screen.setIncludesDataSince(since);
    }

    private void refreshListContents() {
        // The adapter is null until setUpList runs; values loaded before then are drawn once the
        // list exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void calculateSleepDuration() {
        calculateSleepDuration(new CheckInsSyncService.OnQueryResultsListener<Number[]>() {
            @Override
            public void onQueryResults(Number[] resultObject) {
                // A missing or null result clears the total, so the row shows an empty string. A
                // non-null result that is not a Double leaves the previous total as it was.
                if(resultObject != null &&
                        resultObject.length >= 1 &&
                        resultObject[0] != null) {
                    if(resultObject[0] instanceof Double) {
                        Double value = (Double) resultObject[0];
                        totalSleepDuration.value = value;
                    }
                } else {
                    totalSleepDuration.value = null;
                }

                // Only the list is redrawn here: the button and the date are left alone, and the
                // activity state is not checked.
                refreshListContents();
            }
        });
    }

    private void loadData(final boolean loadEverything) {
        loadHeartRateCountFromDatabase(new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
            @Override
            public void onQueryResults(CheckInsCursor resultObject) {
                if(!isGoneOrFinishing(screen)) {
                    // The cursor's last row is taken as the oldest check-in. With an empty cursor,
                    // the count passed on is 0, which loadDataFromApi treats as having nothing
                    // older to fetch.
                    ICheckIn oldestCheckIn = resultObject.getObjectAtPosition(resultObject.getCount() - 1);
                    loadDataFromApi(loadEverything, resultObject.getCount(), oldestCheckIn);
                }
            }
        });
    }

    /**
     * count is the running total of heart-rate check-ins, and oldestCheckIn is the oldest one in
     * the latest batch, or null.
     */
    private void loadDataFromApi(final boolean loadEverything,
                                 int count,
                                 @Nullable ICheckIn oldestCheckIn) {
        if (!isGoneOrFinishing(screen)) {
            totalHeartMeasurements.value = count;

            boolean isMore = service.canLoadOlder();

            if(count > 0 && oldestCheckIn != null) {
                oldestCheckinTimestamp = oldestCheckIn.getTimeStamp();
                oldestCheckinTimezone = oldestCheckIn.countDateTimeZone();
            } else {
                // With no check-ins there is no oldest date to page back from, so this overrides
                // what the service reported.
                isMore = false;
            }

            // Example: the first load after connecting passes loadEverything false, so with isMore
            // true it stops and calls refresh(CAN_REQUEST_MORE), leaving the button on. With
            // loadEverything true and isMore true, another page is requested.
            boolean stopNow = !isMore || !loadEverything;

            if (stopNow) {
                calculateSleepDuration();
                refresh(isMore ? CAN_REQUEST_MORE : CANT_REQUEST_MORE_LOADED_ALL);
            } else {
                refresh(CANT_REQUEST_MORE_LOADING);

                service.loadOlder(new CheckInsSyncService.OnLoadResultsListener() {
                    @Override
                    public void onLoadResultsSuccess(CheckInsRequest request, CheckIns loadResults) {
                        List<ICheckIn> checkIns = loadResults.getCheckIns();
                        // The last entry of the page is taken as the oldest. An empty page gives
                        // null, which makes the next pass set isMore false and end the loop.
                        ICheckIn oldestLoaded = checkIns.isEmpty() ? null : checkIns.get(checkIns.size() - 1);

                        calculateSleepDuration();

                        loadDataFromApi(
                                loadEverything,
                                totalHeartMeasurements.value + checkIns.size(),
                                oldestLoaded);
                    }

                    @Override
                    public void onLoadResultsFailure(CheckInsRequest request,
                                                     APIException apiException) {
                        // Re-enables the button so the user can retry; the error is handed to
                        // ExceptionHandlerResolver only when the host is a FragmentActivity.
                        refresh(CAN_REQUEST_MORE);

                        if(screen.getActivity() instanceof FragmentActivity) {
                            ExceptionHandlerResolver.resolveApiFailure(
                                    (FragmentActivity) screen.getActivity(),
                                    request,
                                    apiException,
                                    null);
                        }
                    }
                });
            }
        }
    }

    /**
     * Counts as gone when there is no context or it is not an Activity, so screen updates are
     * skipped in those cases too.
     */
    private boolean isGoneOrFinishing(TotalInsightsScreen screen) {
        boolean result = true;
        Context context = screen.getActivity();

        if(context != null && context instanceof Activity) {
            Activity activity = ((Activity) context);
            result = ContextUtils.isGoneOrFinishing(activity);
        }

        return result;
    }

    private void calculateSleepDuration(CheckInsSyncService.OnQueryResultsListener<Number[]> listener) {
        // Sums the "duration" value over "sleepreport" check-ins, with the other query arguments
        // left null; the result arrives as a Number array in the listener.
        Statistic totalDuration = new Statistic(StatisticMethod.SUM, StatisticType.VALUE, "duration");
        service.queryCheckInsStatisticsAsynchronously(
                new Statistic[] {totalDuration},
                "sleepreport",
                null,
                null,
                null,
                listener
        );
    }

    private void loadHeartRateCountFromDatabase(CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> listener) {
        // With no service bound, the screen is only redrawn with the button enabled, so the user
        // can try again later.
        if (service == null) {
            refresh(CAN_REQUEST_MORE);
            return;
        }
        service.queryCheckInsByTypeAsynchronously("heartrate", null, listener);
    }

    // Inner classes

    private class ServiceConnectionImplementation implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (serviceConnection != null) {
                TotalInsightsPresenter.this.service = ((CheckInsSyncServiceBinder) service).getService();

                // The first load after connecting uses loadEverything false, so it makes one pass
                // and fetches no older pages.
                loadData(false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once this is cleared, loadHeartRateCountFromDatabase falls back to refresh until the
            // service connects again.
            TotalInsightsPresenter.this.service = null;
        }
    }
}
