package com.tellalio.android.argus.googlefit;

/**
 * Outcome of connecting to Google Fit.
 */
public enum GoogleFitConnectionEvent {
    /**
     * Only CONNECTED turns the switch on; other outcomes re-read the stored setting.
     */
    CONNECTED,
    DISCONNECTED,
    INTERNET_FAILURE,
    AUTHORIZATION_FAILURE
}
