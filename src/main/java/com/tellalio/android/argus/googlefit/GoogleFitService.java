package com.tellalio.android.argus.googlefit;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * The app's link to Google Fit: turning the integration on and off and storing pulse readings.
 */
public interface GoogleFitService {

    /**
     * Asks for the fitness permissions and connects; emits each connection event. Once CONNECTED
     * the integration counts as enabled.
     */
    Observable<GoogleFitConnectionEvent> enableIntegration(AppCompatActivity activity);

    /**
     * True if Google Fit can be reached now.
     */
    Single<Boolean> connectionAvailable();

    /**
     * Counterpart of enableIntegration: turns the Google Fit integration off.
     */
    void disableIntegration();

    /**
     * Stores a heart rate reading (beats per minute, measured at timestamp in ms).
     */
    void storePulse(int pulse, long timestamp, Context context);

    /**
     * Whether the integration counts as enabled, which enableIntegration reaches once it emits
     * CONNECTED.
     */
    boolean integrationEnabled();
}
