package com.tellalio.android.argus.ads;

/**
 * Implemented by ads that need to follow their host's onPause and onResume,
 * for example to stop and restart rotating their banners.
 */
public interface Pausable {
    /**
     * Should stop any timed work.
     */
    void onPause();
    void onResume();
}
