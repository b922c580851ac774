package com.tellalio.android.argus.check_ins.sync;

/**
 * The change a pending check-in still has to send to the server (see {@link CheckInSyncObject}).
 * Stored by name in the pending-sync queue.
 */
public enum SyncAction {
    /**
     * Renaming a constant orphans entries already queued under the old name.
     */
    INSERT,
    UPDATE,
    DELETE
}
