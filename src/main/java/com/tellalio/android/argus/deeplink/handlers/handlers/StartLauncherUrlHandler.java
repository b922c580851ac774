/*
 * Routes links with authority "open-launcher-signin" to the authentication screen when no session
 * exists, or to the launcher activity when a user is signed in.
 */
package com.tellalio.android.argus.deeplink.handlers.handlers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.deeplink.handlers.UriHandler;
import com.tellalio.android.argus.main_menu.LaunchHelper;
import com.tellalio.android.argus.utils.ContextUtils;

public class StartLauncherUrlHandler implements UriHandler {

	private static String LAUNCHED_FROM = "LaunchedFrom";

	@Override
	public boolean handleUri(@NonNull Context context, @NonNull Uri uri,
							 @Nullable Bundle options) {
		boolean result = false;
		try {

			// Only the authority is compared, not the scheme, so a link with any scheme and this
			// authority matches.
			if ("open-launcher-signin".equalsIgnoreCase(uri.getAuthority())) {
				if (SessionController.getDefaultSession() == null) {
					Intent launchActivity = new Intent(context, AuthenticationActivity.class);
					// Opens authentication in a new, cleared task with no transition animation, so
					// it becomes the only screen in the stack.
					launchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NO_ANIMATION);

					// A LaunchedFrom query value is copied into an extra under the same key; when
					// it is absent, no extra is added.
					if (uri.getQueryParameter(LAUNCHED_FROM) != null) {

						String string = uri.getQueryParameter(LAUNCHED_FROM);
						launchActivity.putExtra(LAUNCHED_FROM, string);
					}

					ContextUtils.startActivity(context, launchActivity, options);
					result = true;
				} else {
					// Signed-in users get the launcher with no extra flags, started with the
					// caller's options.
					Intent launchActivity = new Intent(context, LaunchHelper.getLauncherClass());
					ContextUtils.startActivity(context, launchActivity, options);
					result = true;
				}
			}
		} catch (Throwable e) {
			// Failures are ignored and leave the result unchanged.
		}
		return result;

	}
}
