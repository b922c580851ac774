package com.tellalio.android.argus.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Log;

public class VersionRetriever {
    private static final String LOG_TAG = VersionRetriever.class.getSimpleName();
    // returns version string, optionally followed by copyright info
    @Nullable
    public static String getVersion(Context context, boolean withCopyright) {
        String rv = null;

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG,"Could not get version string!", e);
            packageInfo = null;
        }
        // When the package lookup fails, the result stays null.
        if (packageInfo != null) {
            String versionName = packageInfo.versionName;
            // The suffix is added to the pattern before formatting; for example version name 2.1
            // with code 0 gives "Version 2.1 (developers build)".
            rv = String.format("Version %s" + (packageInfo.versionCode == 0 ? " (developers build)" : ""), versionName);

            if (withCopyright) {
                rv += "\n" + getCopyright(context);
            }
        }
        return rv;
    }

    public static String getCopyright(Context context) {
        String rv = context.getString(R.string.copyright_short);
        return rv;
    }
}
