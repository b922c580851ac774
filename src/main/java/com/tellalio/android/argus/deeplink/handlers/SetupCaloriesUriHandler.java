/*
 * Handles two kinds of links. The first is app-scheme "checkins" links with path "/add" and type
 * "consumedcalories", which need a known activity definition for the type and subtype. These open
 * goal-weight setup when the calorie budget is below 1 and the nutrition screen otherwise, passing
 * the link along as intent data. The second is the exact URI DeepLinkUtils.URI_CALORIES_SETUP,
 * which always opens goal-weight setup. A "checkins" link that fails its checks returns false and
 * never reaches the second test.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.calories.activity.GoalWeightSetupActivity;
import com.tellalio.android.argus.calories.activity.NutritionActivity;
import com.tellalio.android.argus.calories.common.CaloriesManager;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;

public class SetupCaloriesUriHandler implements UriHandler {

    private static final String LOG_TAG = "SetupCaloriesUriHandler";
    private static final String SLASH_PATH_ADD = "/add";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && "checkins".equalsIgnoreCase(uri.getAuthority())) {
            if (SLASH_PATH_ADD.equalsIgnoreCase(uri.getPath())) {
                final String type = uri.getQueryParameter("type");
                final String subtype = uri.getQueryParameter("subtype");

                if (type != null && "consumedcalories".equals(type)) {
                    final ActivityDefinition activity = ActivityDefinitionsProvider.getInstance().getActivityForType(type, subtype);
                    if (activity != null) {
                        // intValue drops any fraction. A budget of 0 or less opens setup, and a
                        // budget of 1 or more opens the nutrition screen.
                        int calorieBudget = CaloriesManager.getBudgetCalorie().intValue();
                        final Class activityToStart;
                        if (calorieBudget < 1) {
                            activityToStart = GoalWeightSetupActivity.class;
                        } else {
                            activityToStart = NutritionActivity.class;
                        }

                        // The intent carries ACTION_VIEW and the original link, so the target
                        // screen can read its query.
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri, context, activityToStart);
                        ContextUtils.startActivity(context, intent, options);
                        rv = true;
                    } else {
                        Log.e(LOG_TAG, "ActivityDefinition not found for type \"" + type + "\" and subtype \"" + subtype + "\"!");
                    }
                }
            }
        } else if(DeepLinkUtils.URI_CALORIES_SETUP.equals(uri)) {
            final Intent intent = new Intent(context, GoalWeightSetupActivity.class);
            ContextUtils.startActivity(context, intent, options);
            rv = true;
        }

        return rv;
    }
}
