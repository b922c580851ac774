/*
 * Sends one API report request for a fixed app and time span: REQUEST mode through
 * requestNewReport, or RETRIEVE mode through retrieveArchivedReports. Both go through request,
 * which copies the user's name, email, gender and birthday into a ReportRequestBuilder, skipping
 * any that are null. It then submits the built request asynchronously through the API singleton,
 * and results reach the caller only through the listener.
 */
package com.tellalio.android.argus.reports;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.ReportRequest;
import com.tellalio.android.argus.api.request.ReportRequestBuilder;
import com.tellalio.android.argus.settings.MonthAndYear;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import java.util.Date;
import java.util.List;

import junit.framework.Assert;

public final class ReportRequester {

    private final TimeSpanRange spanRange;

    private App whichApp;

    public ReportRequester(@NonNull App whichApp, @NonNull MonthAndYear monthAndYear) {
        // The month is turned into a TimeSpanRange by DateUtils.forMonth before the shared
        // constructor asserts it.
        this(whichApp, DateUtils.forMonth(monthAndYear));
    }

    public ReportRequester(@NonNull App whichApp, @NonNull TimeSpanRange spanRange) {
        Assert.assertNotNull("whichApp", whichApp);
        Assert.assertNotNull("spanRange", spanRange);
        this.whichApp = whichApp;
        this.spanRange = spanRange;
    }

    public void requestNewReport(@NonNull UserProfile userProfile, @NonNull API.OnAPIAsyncResponse<List<ReportData>> listener) {
        request(userProfile, listener, ReportRequestBuilder.Mode.REQUEST);
    }

    public void retrieveArchivedReports(@NonNull UserProfile userProfile, @NonNull API.OnAPIAsyncResponse<List<ReportData>> listener) {
        request(userProfile, listener, ReportRequestBuilder.Mode.RETRIEVE);
    }

    private void request(@NonNull UserProfile userProfile, @NonNull API.OnAPIAsyncResponse<List<ReportData>> listener, @NonNull ReportRequestBuilder.Mode mode) {
        Assert.assertNotNull("userProfile", userProfile);
        Assert.assertNotNull("listener", listener);
        Assert.assertNotNull("mode", mode);

        String name = userProfile.getName();
        String email = userProfile.getEmail();
        Date birthday = userProfile.getBirthday();
        Gender gender = userProfile.getGender();

        // The span is sent exactly as held. ArchivedReportsCollection trims its end by one
        // millisecond before building this object, but the MonthAndYear constructor path sends the
        // end from DateUtils.forMonth unchanged.
        ReportRequestBuilder builder = new ReportRequestBuilder()
                .setApp(whichApp)
                .setMode(mode)
                .setFrom(spanRange.getFromTimestamp())
                .setTo(spanRange.getToTimestamp())
                .setFrom(spanRange.getFromTimestamp())
                .setTo(spanRange.getToTimestamp());

        // Null profile fields are simply not set on the builder.
        if (name != null)
            builder.setName(name);
        if (email != null)
            builder.setEmail(email);
        if (gender != null)
            builder.setGender(gender);
        if (birthday != null)
            builder.setBirthday(birthday);

        ReportRequest request = builder.build();

        // Returns at once; the listener is called later with either success or failure.
        API.getInstance().asyncCallRequest(request, listener);
    }
}
