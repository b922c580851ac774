/*
 * Captures a CheckInsSyncService, a List and a Uri, and on run passes the list and Uri to the
 * service's _lambda$getCheckInsAction$73. The three references are set once at construction and
 * never change, so repeated runs always repeat the same call.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.net.Uri;

import java.util.List;

final class CheckInsSyncService$$Lambda$6 implements Runnable {
    private final CheckInsSyncService arg$1;
    private final List arg$2;
    private final Uri arg$3;

    private CheckInsSyncService$$Lambda$6(CheckInsSyncService checkInsSyncService, List list, Uri uri) {
        this.arg$1 = checkInsSyncService;
        this.arg$2 = list;
        this.arg$3 = uri;
    }

    private static Runnable get$Lambda(CheckInsSyncService checkInsSyncService, List list, Uri uri) {
        return new CheckInsSyncService$$Lambda$6(checkInsSyncService, list, uri);
    }

    public static Runnable lambdaFactory$(CheckInsSyncService checkInsSyncService, List list, Uri uri) {
        return new CheckInsSyncService$$Lambda$6(checkInsSyncService, list, uri);
    }

    public void run() {
        this.arg$1._lambda$getCheckInsAction$73(this.arg$2, this.arg$3);
    }
}
