/*
 * Holds a SyncAction, an ObjectDatabase change listener and a List, and on run hands all three to
 * the static CheckInsSyncService._lambda$dispatchNotification$74. Unlike the wrappers that capture
 * a service, it keeps no service reference, so running it needs no service instance. The action,
 * listener and list are fixed when a factory builds it.
 */
package com.tellalio.android.argus.check_ins.sync;

import com.tellalio.android.argus.db.ObjectDatabase;

import java.util.List;

final class CheckInsSyncService$$Lambda$7 implements Runnable {
    private final SyncAction arg$1;
    private final ObjectDatabase.OnObjectDatabaseChangeListener arg$2;
    private final List arg$3;

    private CheckInsSyncService$$Lambda$7(SyncAction syncAction, ObjectDatabase.OnObjectDatabaseChangeListener onObjectDatabaseChangeListener, List list) {
        this.arg$1 = syncAction;
        this.arg$2 = onObjectDatabaseChangeListener;
        this.arg$3 = list;
    }

    private static Runnable get$Lambda(SyncAction syncAction, ObjectDatabase.OnObjectDatabaseChangeListener onObjectDatabaseChangeListener, List list) {
        return new CheckInsSyncService$$Lambda$7(syncAction, onObjectDatabaseChangeListener, list);
    }

    public static Runnable lambdaFactory$(SyncAction syncAction, ObjectDatabase.OnObjectDatabaseChangeListener onObjectDatabaseChangeListener, List list) {
        return new CheckInsSyncService$$Lambda$7(syncAction, onObjectDatabaseChangeListener, list);
    }

    public void run() {
        CheckInsSyncService._lambda$dispatchNotification$74(this.arg$1, this.arg$2, this.arg$3);
    }
}
