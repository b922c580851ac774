/*
 * Turns an add_food deep link into the food-logging screen. handleUri binds the check-ins sync
 * service through a connection helper and returns true at once. When the service is ready,
 * requestCaloriesCheckin asks for the calories check-in for the current time and the helper is
 * unbound. Each check-in that request emits then starts AddFoodActivity with the meal taken from
 * the query.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.calories.activity.AddFoodActivity;
import com.tellalio.android.argus.check_ins.sync.CheckinsSyncServiceConnectionHelper;
import com.tellalio.android.argus.check_ins.sync.helpers.CheckinServiceHelper;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;

/**
 * A {@link UriHandler} handling add food URIs.
 *
 */
public class AddFoodUriHandler implements UriHandler {
    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if(DeepLinkUtils.isAppScheme(uri)) {
            final String authorityPart = uri.getAuthority();
            if("add_food".equalsIgnoreCase(authorityPart)) {
                // Null when the link has no meal parameter; it is passed on unchanged as the
                // food_type extra.
                final String meal = uri.getQueryParameter("meal");
                CheckinsSyncServiceConnectionHelper helper = new CheckinsSyncServiceConnectionHelper(context);
                helper.setOnServiceReadyListener((service) -> {
                    requestCaloriesCheckin(service, context, meal);
                    // Unbinding happens in the ready callback right after the request is made, so
                    // the binding lasts only for this one lookup.
                    helper.unbindService();
                });
                helper.bindService();
                // True is reported once binding is requested, before any check-in arrives or the
                // activity starts.
                rv = true;
            }
        }
        return rv;
    }
    private void requestCaloriesCheckin(com.tellalio.android.argus.check_ins.sync.CheckInsSyncService service, Context context, final String meal){
        CheckinServiceHelper.getCaloriesCheckin(service, System.currentTimeMillis())
                .subscribe((checkIn) -> {
                    Intent intent =new Intent(context, AddFoodActivity.class);
                    intent.putExtra("food_type", meal);
                    intent.putExtra("checkin", checkIn);
                    context.startActivity(intent);
                });
    }
}
