/*
 * Wraps a CheckInsSyncService as a Runnable whose run calls the service's _lambda$onCreate$70, so
 * that call can be handed to anything that takes a Runnable; both static factories return a fresh
 * wrapper.
 */
package com.tellalio.android.argus.check_ins.sync;

final class CheckInsSyncService$$Lambda$3 implements Runnable {
    private final CheckInsSyncService arg$1;

    private CheckInsSyncService$$Lambda$3(CheckInsSyncService checkInsSyncService) {
        this.arg$1 = checkInsSyncService;
    }

    private static Runnable get$Lambda(CheckInsSyncService checkInsSyncService) {
        return new CheckInsSyncService$$Lambda$3(checkInsSyncService);
    }

    public static Runnable lambdaFactory$(CheckInsSyncService checkInsSyncService) {
        return new CheckInsSyncService$$Lambda$3(checkInsSyncService);
    }

    public void run() {
        this.arg$1._lambda$onCreate$70();
    }
}
