/*
 * Captures a pending-count listener and an int, and on run passes both to the static
 * CheckInsSyncService._lambda$dispatchPendingObjectsCountChangedNotification$75. The int is copied
 * at construction, so the run delivers the count as it was when the wrapper was made, even if the
 * real count changes before it runs.
 */
package com.tellalio.android.argus.check_ins.sync;

final class CheckInsSyncService$$Lambda$8 implements Runnable {
    private final CheckInsSyncService.OnPendingSyncCheckInsCountListener arg$1;
    private final int arg$2;

    private CheckInsSyncService$$Lambda$8(CheckInsSyncService.OnPendingSyncCheckInsCountListener onPendingSyncCheckInsCountListener, int i) {
        this.arg$1 = onPendingSyncCheckInsCountListener;
        this.arg$2 = i;
    }

    private static Runnable get$Lambda(CheckInsSyncService.OnPendingSyncCheckInsCountListener onPendingSyncCheckInsCountListener, int i) {
        return new CheckInsSyncService$$Lambda$8(onPendingSyncCheckInsCountListener, i);
    }

    public static Runnable lambdaFactory$(CheckInsSyncService.OnPendingSyncCheckInsCountListener onPendingSyncCheckInsCountListener, int i) {
        return new CheckInsSyncService$$Lambda$8(onPendingSyncCheckInsCountListener, i);
    }

    public void run() {
        CheckInsSyncService._lambda$dispatchPendingObjectsCountChangedNotification$75(this.arg$1, this.arg$2);
    }
}
