/*
 * Adapts a CheckInsSyncService to Handler.Callback. It keeps the service and forwards each Message
 * to the service's _lambda$new$68, returning that result as whether the message was handled; both
 * static factories build a new wrapper.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.os.Handler;
import android.os.Message;

final class CheckInsSyncService$$Lambda$1 implements Handler.Callback {
    private final CheckInsSyncService arg$1;

    private CheckInsSyncService$$Lambda$1(CheckInsSyncService checkInsSyncService) {
        this.arg$1 = checkInsSyncService;
    }

    private static Handler.Callback get$Lambda(CheckInsSyncService checkInsSyncService) {
        return new CheckInsSyncService$$Lambda$1(checkInsSyncService);
    }

    public static Handler.Callback lambdaFactory$(CheckInsSyncService checkInsSyncService) {
        return new CheckInsSyncService$$Lambda$1(checkInsSyncService);
    }

    public boolean handleMessage(Message message) {
        return this.arg$1._lambda$new$68(message);
    }
}
