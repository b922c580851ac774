/*
 * Maps each report-capable app to its check-in type string, which ReportsActivity matches
 * case-insensitively and AvailableCheckInsRetriever uses to filter check-ins.
 */
package com.tellalio.android.argus.reports;

/**
 * Expected checkin types for different apps.
 */

public enum App {
	
	SLEEPTIME("sleepreport"),
	HEARTRATE("heartrate"),
        GLUCOSEREPORT("glucosereport");
			
	
	private final String expectedCheckinType;
	
	private App(String expectedCheckinType) {
		this.expectedCheckinType = expectedCheckinType;
	}
	
	public String getExpectedCheckinType() {
		return this.expectedCheckinType;
	}
	
	
}
