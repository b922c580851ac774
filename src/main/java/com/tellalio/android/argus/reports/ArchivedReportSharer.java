/*
 * Builds an email about one archived report and starts it as an activity from the stored context.
 * The subject joins the app's display name and the full month name of the report's start. The body
 * fills two string-resource patterns with the app name and share link, and SendEmailIntentBuilder
 * turns subject and body into the intent.
 */
package com.tellalio.android.argus.reports;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.utils.SendEmailIntentBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Provides ability to share a report.
 */
public final class ArchivedReportSharer {


    private final Context context;

    private final SendEmailIntentBuilder intentBuilder = new SendEmailIntentBuilder();

    private final App app;

    public ArchivedReportSharer(@NonNull Context context, @NonNull App app) {
        Assert.assertNotNull("context", context);
        Assert.assertNotNull("app", app);
        this.context = context;
        this.app = app;
    }

    /**
     * Send an user the report.
     */
    public void share(@NonNull ReportData report) {
        Assert.assertNotNull("report", report);

        String subject = getSubject(report);
        String message = getMessage(report);
        Intent intent = intentBuilder.build(subject, message);

        context.startActivity(intent);
    }

    private String getSubject(ReportData report) {
        // For a heart-rate report starting in March, this gives the heart-rate app name, then " -
        // ", then "March" in the default locale.
        return String.format("%s - %s", getAppName(), getFullMonthName(report));
    }

    private String getMessage(ReportData report) {
        // The first resource pattern takes the app name and then the share link, in that order;
        // the second takes only the app name.
        String firstParagraph = String.format(context.getString(R.string.mail_report_is_attached), getAppName(), report.getShareLink());
        String secondParagraph = String.format(context.getString(R.string.mail_report_generated_from), getAppName());
        return firstParagraph + "\n\n" + secondParagraph;
    }

    /**
     * Get full month name.
     */
    private String getFullMonthName(ReportData report) {
        SimpleDateFormat format = new SimpleDateFormat("MMMM", Locale.getDefault());

        // getFrom is passed as is; DateFormat.format accepts a Number and reads it as epoch
        // milliseconds, the same value the adapter wraps in a Date.
        return format.format(report.getFrom());
    }

    /**
     * Get application name.
     */
    private String getAppName() {

        String applicationName = "";

        switch (app) {
            case SLEEPTIME:
                applicationName = context.getString(R.string.reports_sleeptime_app_name);
                break;
            case HEARTRATE:
                applicationName = context.getString(R.string.reports_heartrate_app_name);
                break;
        }

        return applicationName;
    }
}
