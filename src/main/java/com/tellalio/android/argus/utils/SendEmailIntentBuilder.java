/*
 * Prepares a send intent for a bug report e-mail with an optional recipient and file attachment.
 * The subject and HTML body are built from the app version, device details, Android version and
 * user id. getVersionText is used by both the subject and the message, so both show the same
 * version text.
 */
package com.tellalio.android.argus.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Html;

import com.tellalio.android.argus.api.model.UserProfile;

import java.io.File;

public final class SendEmailIntentBuilder {
    private static final String SUBJECT_PREFIX = "com.tellalio.android.argus - release";
    private static final String LOG_TAG = SendEmailIntentBuilder.class.getSimpleName();

    /**
     * Returns the installed versionName, with " (developers build)" appended when versionCode is
     * 0; falls back to a fixed text when package info cannot be read.
     */
    private static String getVersionText() {
        Context context = ApplicationContextProvider.getApplicationContext();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Could not file package name!", e);
        }

        String text;
        if (packageInfo == null) {
            text = "5.36.3782";
        } else {
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;

            if (versionCode == 0) {
                text = String.format("%s (developers build)", versionName);
            } else {
                text = String.format("%s", versionName);
            }
        }
        return text;
    }

    public Intent build(String subjectText, String messageText) {
        return build(subjectText, messageText, null, null);
    }

    public Intent build(String subjectText, String messageText, @Nullable String recipient, @Nullable String filePath) {
        // The body is parsed as HTML, so the <br/> tags in messageText become line breaks.
        Intent emailIntent = new Intent(Intent.ACTION_SEND)
                .setType("plain/text")
                .putExtra(Intent.EXTRA_SUBJECT, subjectText)
                .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageText));
        if (recipient != null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        }
        if (filePath != null) {
            addFileAttachment(emailIntent, filePath);
        }
        return emailIntent;
    }

    private void addFileAttachment(Intent intent, String filePath) {
        File file = new File(filePath);
        // Grants the receiving mail app read access to the content URI produced by
        // FileUtils.getUriForFile.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriForFile(file));
    }

    /**
     * Example: id "42" and a profile with id 7 give "<prefix> - Version: <version> - UserId: 7 Id:
     * 42"; userProfile must not be null.
     */
    public String createSubjectText(String id, UserProfile userProfile) {
        return SUBJECT_PREFIX + " - Version: " + getVersionText() + " - UserId: " +
                userProfile.getId() + " Id: " + id;
    }

    /**
     * Lines are separated with <br/> because build() later parses the message as HTML.
     */
    public String createEmailMessage(UserProfile userProfile) {
        String message = "Note: This is for bug submissions only.<br/> \n"
                + "Please refer to the knowledge base for any other issues.<br/> <br/>\n";
        message += "Device name: " + DeviceInformation.getInstance().getDeviceName() + "<br/> \n";
        message += "Device model: " + DeviceInformation.getInstance().getDeviceModel() + "<br/> \n";
        message += "Application version: " + getVersionText() + "<br/> \n";
        message += "Android SDK: " + getAndroidVersion() + "<br/>\n";

        message += "User id: " + userProfile.getId();
        return message;
    }


    /**
     * Example: SDK level 28 with release "9" gives "28 (9)".
     */
    private String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion + " (" + release + ")";
    }

}
