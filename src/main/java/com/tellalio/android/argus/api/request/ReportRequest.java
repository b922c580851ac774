/*
 * Base for report requests that share query parameters built from optional filters: a time range,
 * email, name, birthday and gender. Subclasses choose the HTTP method through the constructor and
 * supply the path and the reply parsing. Each null filter is left out of the parameter map, so a
 * request built with all nulls sends no parameters.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.ReportData;
import com.tellalio.android.argus.utils.span_range.TimeSpanRange;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract request for the reported data.
 * 
 */
abstract public class ReportRequest extends AbstractAPIRequest<List<ReportData>> {
	
	private static final String BIRTHDAY_PARAMETER_PATTERN = "yyyy-MM-dd";
	/**
	 * Formats birthdays as year-month-day, e.g. 5 March 1990 becomes 1990-03-05, using the default
	 * locale; one formatter serves every instance.
	 */
	private static final SimpleDateFormat BIRTHDAY_DATE_FORMAT
			= new SimpleDateFormat(BIRTHDAY_PARAMETER_PATTERN, Locale.getDefault());
	
	private final TimeSpanRange timeSpanRange;
    private final String email;
    private final String name;
    private final Date birthday;
    private final Gender gender;
	
	/**
	 * Package-private, so only subclasses in this package can call it; no session is passed to the
	 * base class.
	 */
	ReportRequest(String method, TimeSpanRange timeSpanRange, String email, String name, Date birthday, Gender gender) {
		super(method);
		
		this.timeSpanRange = timeSpanRange;
		this.email = email;
		this.name = name;
		this.birthday = birthday;
		this.gender = gender;
	}
	
	@Override
	public Map<String, String> getHttpParameters() {
		HashMap<String, String> map = new HashMap<String, String>(6);
		// Both ends of the range are sent together, each as the toString of its timestamp.
		if (timeSpanRange != null) {
			map.put("from", timeSpanRange.getFromTimestamp().toString());
			map.put("to", timeSpanRange.getToTimestamp().toString());
		}
		if (email != null)  map.put("email", email);
		if (name  != null)  map.put("name" , name);
		// Gender is sent through getStringValue.
		if (gender != null) map.put("gender", gender.getStringValue());
		if (birthday != null) map.put("birthday", BIRTHDAY_DATE_FORMAT.format(birthday));
		return map;
	}
	
	/**
	 * Redeclared abstract so each subclass must give its own path and parser.
	 */
	@Override
	abstract public String getEncodedPath();
	
	@Override
	abstract public List<ReportData> parseResponse(InputStream stream) throws APIException;
	
}
