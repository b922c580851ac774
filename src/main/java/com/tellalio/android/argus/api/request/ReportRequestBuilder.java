package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.reports.App;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Builds a ReportRequest for one App, picking the endpoint path from the paths map; an App with no
 * entry gives a null path.
 */
public final class ReportRequestBuilder {

    public enum Mode{
        REQUEST, // request report generation
        RETRIEVE // get generated report
    }

    private Mode mode;
    private Date birthday;
    private Long from;
    private Long to;
    private String email;
    private Gender gender;
    private String name;
    private App app;
    /**
     * Filled once in the constructor with the three supported apps; other apps have no path.
     */
    private final Map<App, String> paths = new HashMap<App, String>();

    public ReportRequestBuilder(){
        paths.put(App.HEARTRATE, "v2/heartratereport");
        paths.put(App.SLEEPTIME, "v2/sleeptimereport");
        paths.put(App.GLUCOSEREPORT, "v2/glucosereport");
    }

    /**
     * Report retriever mode
     * @param mode REQUEST or RETRIEVE
     * @return self object reference, for chain call.
     */
    public ReportRequestBuilder setMode(Mode mode){
        this.mode = mode;
        return this;
    }


    /**
     * User's DOB, used for report generating
     * @param birthday DOB
     * @return self object reference, for chain call.
     */
    public ReportRequestBuilder setBirthday(Date birthday) {
        this.birthday = birthday;
        return this;
    }

    /**
     * Patient name
     * @param name Patient name
     * @return self object reference, for chain call.
     */
    public ReportRequestBuilder setName(String name){
        this.name = name;
        return this;
    }

    /**
     * start time of report
     * @param fromTimeStamp
     * @return self object reference, for chain call.
     */
    public ReportRequestBuilder setFrom(long fromTimeStamp){
        this.from = fromTimeStamp;
        return this;
    }

    /**
     * end time of report
     * @param toTimeStamp
     * @return self object reference, for chain call.
     */
    public ReportRequestBuilder setTo(long toTimeStamp){
        this.to = toTimeStamp;
        return this;
    }

    /**
     * user/doctor e-mail
     * @param email user/doctor's e-mail
     * @return self object reference, for chain call.
     */
    public ReportRequestBuilder setEmail(String email){
        this.email = email;
        return this;
    }

    /**
     * user's gender
     * @param gender
     * @return self object reference, for chain call.
     */
    public ReportRequestBuilder setGender(Gender gender){
        this.gender = gender;
        return this;
    }

    /**
     * app to generate the report for
     * @param app app whose report is requested
     * @return self object reference, for chain call.
     */
    public ReportRequestBuilder setApp(App app){
        this.app = app;
        return this;
    }

    /**
     * Maps RETRIEVE to GET and REQUEST to POST. Field checks run only for REQUEST, so a RETRIEVE
     * request is built with whatever has been set.
     */
    public ReportRequest build(){
        assertAllDataSet();
        String mode;
        switch (this.mode){
            case RETRIEVE:
                mode = "GET";
                break;
            case REQUEST:
                mode = "POST";
                break;
            default:
                return null;
        }
        // The anonymous request reads app and mode from this builder each time it is called.
        // Setter calls made after build() therefore change the path and parsing of requests
        // already built.
        return new ReportRequest(mode,
                new TimeSpanRange(from, to),
                email, name, birthday, gender) {
            @Override
            public String getEncodedPath() {
                return paths.get(app);
            }

            @Override
            public List<ReportData> parseResponse(InputStream response) throws APIException {
                return ReportRequestBuilder.this.parseResponse(response);
            }
        };
    }

    /**
     * RETRIEVE expects an array under the "data" key. REQUEST parses the whole body as one object.
     * The builder's current mode decides which.
     */
    private List<ReportData> parseResponse(InputStream response) throws APIException {
        List<ReportData> result = null;
        ResponseParser<ReportData> actualParser;
        switch (mode){
            case RETRIEVE:
                actualParser = ResponseParser.ofArray(ReportData[].class);
                result = actualParser.parse(response, "data");
                break;
            case REQUEST:
                actualParser = ResponseParser.ofSingleObject(ReportData.class);
                result = actualParser.parse(response, null);
                break;
        }
        return result;
    }


    /**
     * Fails with a JUnit assertion error on the first missing field, and only in REQUEST mode.
     */
    private void assertAllDataSet(){
        if (mode == Mode.REQUEST) {

            Assert.assertNotNull("from is null, setFrom should be called", from);
            Assert.assertNotNull("to is null, setTo should be called", to);
            Assert.assertNotNull("email is null, setEmail should be called", email);
            if (gender != null) {
                Assert.assertNotNull("gender is null, setGender should be called", gender);
            }
            Assert.assertNotNull("name is null, setName should be called", name);
            Assert.assertNotNull("app is null, setApp should be called", app);
            Assert.assertNotNull("mode is null, setMode should be called", mode);
        }
    }
}
