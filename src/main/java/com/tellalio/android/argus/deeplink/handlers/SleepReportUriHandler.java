/*
 * Turns an app-scheme link under the check-ins authority with path /add into the sleep time
 * screen, but only when its type query parameter is the sleep report type. It looks up the
 * activity definition for that type and subtype, passes it to SleepTimeResolverActivity as a
 * Parcelable extra, and starts that screen with the given options.
 */
package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.SleepTimeResolverActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;

/**
 * Opens the sleep tracking screen for links "checkins/add?type=sleepreport".
 */
public class SleepReportUriHandler implements UriHandler {
    private static final String LOG_TAG = "SleepReportUriHandler";
    private static final String SLASH_PATH_ADD = "/add";
    private static final String TYPE_SLEEP_REPORT = "sleepreport";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        // Scheme, authority and path are compared ignoring case, but the path must be exactly
        // /add, so /add/ or /add/x do not match.
        if (DeepLinkUtils.isAppScheme(uri) && DeepLinkUtils.AUTHORITY_CHECK_INS.equalsIgnoreCase(uri.getAuthority())
                && SLASH_PATH_ADD.equalsIgnoreCase(uri.getPath())) {
            String type = uri.getQueryParameter(DeepLinkUtils.PARAM_TYPE_KEY);
            String subtype = uri.getQueryParameter(DeepLinkUtils.PARAM_SUBTYPE_KEY);
            // The type match is case-sensitive, and a link of another type returns false so a
            // later handler may take it. The subtype may be null when the link has none.
            if (TYPE_SLEEP_REPORT.equals(type)) {
                ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(type, subtype);
                if (activityDefinition != null) {
                    Intent intent = new Intent(context, SleepTimeResolverActivity.class);
                    intent.putExtra(SleepTimeResolverActivity.EXTRA_ACTIVITY_DEFINITION_KEY, (Parcelable) activityDefinition);
                    ContextUtils.startActivity(context, intent, options);
                    rv = true;
                } else {
                    // A link of the right shape whose definition is not found is logged and still
                    // returns false.
                    Log.e(LOG_TAG, "ActivityDefinition not found for type \"" + type + "\" and subtype \"" + subtype + "\"!");
                }
            }
        }
        return rv;
    }
}
