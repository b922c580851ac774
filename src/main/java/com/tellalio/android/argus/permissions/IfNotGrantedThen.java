package com.tellalio.android.argus.permissions;

/**
 * Behavior, that should happen when any requested permission was denied.
 */
public interface IfNotGrantedThen extends Runnable {

    /**
     * Provides behavior that does nothing, so that it is possible to ignore the event when some
     * permission was denied.
     */
    IfNotGrantedThen DO_NOTHING = new IfNotGrantedThen() {
        // Explicitly empty, so a denied permission is ignored.
        @Override
        public void run() {
            // Does nothing.
        }
    };
}
