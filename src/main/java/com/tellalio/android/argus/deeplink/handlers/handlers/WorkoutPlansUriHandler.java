package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.workoutplan.PlanRecommendationActivity;

public class WorkoutPlansUriHandler implements UriHandler {

    private static final String AUTHORITY_FITNESS_BUDDY = "www.workout-app.example";

    private static final String PATH_D3 = "/d=3";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean result = false;
        if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            // Authority and path are compared case-insensitively, but the whole path must match:
            // /d=3/ or any longer path falls through, and the method returns false.
            if (AUTHORITY_FITNESS_BUDDY.equalsIgnoreCase(uri.getAuthority()) && PATH_D3.equalsIgnoreCase(uri.getPath())) {
                // The link itself travels as the intent's data, with the recommendation activity
                // named as the explicit target.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, PlanRecommendationActivity.class);
                ContextUtils.startActivity(context, intent, options);
                result = true;
            }
        }
        return result;
    }
}
