/*
 * Records or starts a check-in from a checkins /add deep link. The query picks one of three routes
 * in priority order. A json parameter is parsed and its value sent straight to
 * CheckInsSyncService; failing that, a type parameter opens a completion or activity-resolver
 * screen; with neither, SelectActivity opens so the user can choose. Any other authority or path
 * returns false.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.details.CompletionBodyWeightActivity;
import com.tellalio.android.argus.check_ins.details.UserActivityResolverActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.main_menu.SelectActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A {@link UriHandler} for check-in add URIs.
 *
 */
public class CheckInsAddUriHandler implements UriHandler {

    private static final String LOG_TAG = "CheckInsUriHandler";

    private static final String SLASH_PATH_ADD = "/add";

    /**
     * Only queues the insert: the sync service is started with an INSERT action and the CheckIn as
     * extras, and startService returns without waiting for it.
     */
    private static void sendCheckingWithValue(Context context, String type, String subType, double checkInValue){
        CheckIn checkIn = new CheckIn(type, subType);
        checkIn.setValue(checkInValue);
        Intent syncServiceIntent = new Intent(context, CheckInsSyncService.class);
        syncServiceIntent.putExtra("ACTION TYPE", "INSERT");
        syncServiceIntent.putExtra("CHECK IN", checkIn);
        context.startService(syncServiceIntent);
    }

    @Override
    public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
        boolean rv = false;
        if(DeepLinkUtils.isAppScheme(uri)) {
            final String authorityPart = uri.getAuthority();
            if("checkins".equalsIgnoreCase(authorityPart) && SLASH_PATH_ADD.equalsIgnoreCase(uri.getPath())) {

                // json takes precedence; when it is present, type, subtype and addway are ignored.
                final String jsonObject = uri.getQueryParameter("json");
                final String type = uri.getQueryParameter("type");
                final String subtype = uri.getQueryParameter("subtype");
                final String addWay = uri.getQueryParameter("addway");

                if(jsonObject!=null) {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode = null;
                    try {
                        // For example, {"type":"weight","subtype":"scale","value":72.5} sends a
                        // weight check-in of 72.5. A missing key makes get return null so the next
                        // call throws, and malformed JSON throws too; both cases are caught and
                        // logged with rv left false.
                        jsonNode = mapper.readTree(jsonObject);
                        String checkInType = jsonNode.get("type").asText();
                        String checkInSubtype = jsonNode.get("subtype").asText();
                        double checkInValue = jsonNode.get("value").asDouble();
                        sendCheckingWithValue(context, checkInType, checkInSubtype, checkInValue);
                        rv = true;
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Error sending check in with value!", t);
                    }
                } else if(type!=null) {
                    if ("weight".equals(type)) {
                        // The definition is only checked for existence; the weight screen starts
                        // without it.
                        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(type, subtype);
                        if (activityDefinition != null) {
                            CompletionBodyWeightActivity.startAndCreateCheckIn(type, null);
                            rv = true;
                        } else {
                            Log.e(LOG_TAG, "ActivityDefinition not found for type \"" + type + "\" and subtype \""
                                    + subtype + "\"!");
                        }
                    } else if ("status".equals(type) || "food".equals(type)) {
                        CompletionActivity.startAndCreateCheckIn(type, null);
                        rv = true;
                    } else {
                        ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(type, subtype);
                        if (activityDefinition != null) {
                            // addway is forwarded only on this route and to SelectActivity; the
                            // weight, status and food routes drop it.
                            UserActivityResolverActivity.start(context, activityDefinition, options, addWay);
                            rv = true;
                        } else {
                            // An unknown type and subtype pair is only logged, leaving rv false so
                            // the link stays unhandled.
                            Log.e(LOG_TAG, "ActivityDefinition not found for type \"" + type + "\" and subtype \"" + subtype + "\"!");
                        }
                    }
                } else {
                    // Starting SelectActivity with addway parameter
					Intent intent = new Intent (context, SelectActivity.class);
					// Clears anything above an existing SelectActivity and reuses it instead of
					// stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					if(addWay!=null) {
						intent.putExtra("addway", addWay);
					}
                    ContextUtils.startActivity(context, intent, options);
                    // This route always reports handled, since it has no lookup that can fail.
                    rv = true;
                }
            }
        }
        return rv;
    }

}
