/*
 * Handles app-scheme links whose authority is "water" by binding to the check-in sync service and
 * asking it for today's check-ins of type "drink" and subtype "water". Once the service is ready,
 * requestWaterCheckin runs the query. On success, onWaterCheckinsReady opens the detail screen
 * with the results, using a new check-in in place of an empty list. The success path and the error
 * path both unbind the helper that was passed along.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckinsSyncServiceConnectionHelper;
import com.tellalio.android.argus.check_ins.sync.helpers.CheckinServiceHelper;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.utils.Log;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.Collections;
import java.util.List;

public class OpenWaterCheckinUriHandler implements UriHandler {

    private final static String TAG = "OpenWater";

    /**
     * Holds the connection for the latest matching link. The ready listener reads this field when
     * it fires and passes it on, so that helper is the one that unbinds.
     */
    private CheckinsSyncServiceConnectionHelper helper;

    /**
     * Opens today's water check-ins, creating a water check-in when there is none.
     */
    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean result = false;
        if (DeepLinkUtils.isAppScheme(uri)) {
            if ("water".equalsIgnoreCase(uri.getAuthority())) {
                helper = new CheckinsSyncServiceConnectionHelper(context);
                // The listener is registered before binding, so the query runs once the service is
                // ready. handleUri returns true straight away, before any data arrives.
                helper.setOnServiceReadyListener(service -> requestWaterCheckin(service, helper, context));
                helper.bindService();
                result = true;
            }
        }
        return result;
    }

    private void requestWaterCheckin(CheckInsSyncService service, CheckinsSyncServiceConnectionHelper helper, Context context) {
        // toList gathers the matching check-ins into one list, so a day with no matches still
        // reaches onSuccess with an empty list rather than an error.
        CheckinServiceHelper.getTodayCheckinsByTypeAndSubtype(service, "drink",
                "water")
                .toList()
                .subscribeWith(new DisposableSingleObserver<List<ICheckIn>>() {
                    @Override
                    public void onSuccess(List<ICheckIn> returnedData) {
                        onWaterCheckinsReady(returnedData, helper, context);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e("Failed to receive checking", e);
                        // Unbinding here releases the service when the query fails; no detail
                        // screen is opened in that case.
                        helper.unbindService();
                    }
                });
    }

    private void onWaterCheckinsReady(List<ICheckIn> returnedData, CheckinsSyncServiceConnectionHelper helper, Context context) {
        // Example: with no water entries today the list is empty, so one new check-in is created
        // and shown on its own.
        if (returnedData.isEmpty()) {
            ICheckIn checkin = createWaterCheckin(context);
            returnedData = Collections.singletonList(checkin);
        }
        CheckinDetailActivity.start(returnedData);
        // The service is unbound only after the detail screen has been started with the list.
        helper.unbindService();
    }

    private ICheckIn createWaterCheckin(Context context) {
        // Builds a drink/water check-in with value 1.0 and hands it to the sync service as an
        // INSERT request. The object is returned at once, without waiting for the insert to
        // finish.
        CheckIn checkIn = new CheckIn("drink", "water");
        checkIn.setValue(1.0);
        Intent syncServiceIntent = new Intent(context, CheckInsSyncService.class);
        syncServiceIntent.putExtra("ACTION TYPE", "INSERT");
        syncServiceIntent.putExtra("CHECK IN", checkIn);
        context.startService(syncServiceIntent);
        return checkIn;
    }
}
