package com.tellalio.android.argus.permissions;

/**
 * Behavior, that should happen if all requested permissions were granted.
 */
public interface IfGrantedThen extends Runnable {

    /**
     * Provides behavior that does nothing, so that it is possible to ignore the event when all
     * permissions were granted.
     */
    IfGrantedThen DO_NOTHING = () -> { };
}
