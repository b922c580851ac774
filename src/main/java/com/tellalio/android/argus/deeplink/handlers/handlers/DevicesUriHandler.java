/*
 * Opens the devices and applications screen for any devices deep link, whatever its path or query.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.devices_and_apps.DevicesAndApplicationsActivity;
import com.tellalio.android.argus.utils.ContextUtils;

/**
 * A {@link UriHandler} for devices URI.
 *
 */
public class DevicesUriHandler implements UriHandler {
	@Override
	public boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options) {
		boolean rv = false;
		if(DeepLinkUtils.isAppScheme(uri)) {
			final String authorityPart = uri.getAuthority();
			// The authority is compared ignoring case, so devices and DEVICES both match.
			if("devices".equalsIgnoreCase(authorityPart)) {
	            Intent intent = new Intent(context, DevicesAndApplicationsActivity.class);
	            // NEW_TASK lets the activity start from a Context that is not an Activity, such as
	            // a service or receiver.
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            ContextUtils.startActivity(context, intent, options);
	            rv = true;
			}
		}
		return rv;
	}

}
