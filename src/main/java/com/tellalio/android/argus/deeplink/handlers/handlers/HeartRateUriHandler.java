/*
 * Starts a heart-rate check-in from an app-scheme link with authority checkins, path /add and
 * query type=heartrate. The optional subtype selects the ActivityDefinition from
 * ActivityDefinitionsProvider. An optional tags query holding a JSON string array is decoded into
 * a list, and both are passed to HeartRateResolverActivity. The method returns true only when a
 * definition was found and the screen was started.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.HeartRateResolverActivity;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

public class HeartRateUriHandler implements UriHandler {
    private static final String LOG_TAG = "HeartRateUriHandler";
    private static final String SLASH_PATH_ADD = "/add";

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if (DeepLinkUtils.isAppScheme(uri) && "checkins".equalsIgnoreCase(uri.getAuthority())
                && SLASH_PATH_ADD.equalsIgnoreCase(uri.getPath())) {
            String type = uri.getQueryParameter("type");
            String subtype = uri.getQueryParameter("subtype");
            String tagsJson = uri.getQueryParameter("tags");
            String[] tags = null;
            // The type match is exact and case-sensitive, unlike the authority and path checks
            // above.
            if ((type != null) && "heartrate".equals(type)) {
                if ((tagsJson != null) && (tagsJson.length() > 0)) {
                    try {
                        // getQueryParameter has already decoded the value once, so this decodes it
                        // a second time; the result must parse as a JSON array such as ["a","b"].
                        tagsJson = URLDecoder.decode(tagsJson, "UTF-8");
                        ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
                        tags = objectMapper.readValue(tagsJson, String[].class);
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not decode tags from \"" + tagsJson + "\"");
                    }
                }
                ActivityDefinitionsProvider activityDefinitionsProvider = ActivityDefinitionsProvider.getInstance();
                ActivityDefinition activityDefinition = activityDefinitionsProvider.getActivityForType(type, subtype);
                // A type and subtype pair with no definition is logged, and the link is reported
                // as unhandled.
                if (activityDefinition != null) {
                    Intent intent = new Intent(context, HeartRateResolverActivity.class);
                    intent.putExtra("ACTIVITY DEFINITION", (Parcelable) activityDefinition);
                    // An empty JSON array adds no extra, the same as a missing tags value.
                    if ((tags != null) && (tags.length > 0)) {
                        ArrayList<String> tagsList = new ArrayList<>(tags.length);
                        Collections.addAll(tagsList, tags);
                        intent.putStringArrayListExtra("TAGS", tagsList);
                    }
                    ContextUtils.startActivity(context, intent, options);
                    rv = true;
                } else {
                    Log.e(LOG_TAG, "ActivityDefinition not found for type \"" + type + "\" and subtype \"" + subtype + "\"!");
                }
            }
        }
        return rv;
    }
}
