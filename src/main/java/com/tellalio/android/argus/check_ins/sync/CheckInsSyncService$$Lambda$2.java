/*
 * Adapts a CheckInsSyncService to the Observer interface. Each update passes the observable on
 * unchanged and forwards the payload to the service's _lambda$new$69; both static factories return
 * a new wrapper around the given service.
 */
package com.tellalio.android.argus.check_ins.sync;

import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.Observer;

final class CheckInsSyncService$$Lambda$2 implements Observer {
    private final CheckInsSyncService arg$1;

    private CheckInsSyncService$$Lambda$2(CheckInsSyncService checkInsSyncService) {
        this.arg$1 = checkInsSyncService;
    }

    private static Observer get$Lambda(CheckInsSyncService checkInsSyncService) {
        return new CheckInsSyncService$$Lambda$2(checkInsSyncService);
    }

    public static Observer lambdaFactory$(CheckInsSyncService checkInsSyncService) {
        return new CheckInsSyncService$$Lambda$2(checkInsSyncService);
    }

    /**
     * The cast means the observed value must be a Session or null; any other type throws
     * ClassCastException here before the service is reached.
     */
    public void update(LooperAwareObservable looperAwareObservable, Object obj) {
        this.arg$1._lambda$new$69(looperAwareObservable, (Session) obj);
    }
}
