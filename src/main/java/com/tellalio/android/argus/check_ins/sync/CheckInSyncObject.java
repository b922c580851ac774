/*
 * Holds one pending sync record for a check-in: its remote id, the sync action to perform, a live
 * flag and a creation timestamp. Jackson maps these to and from JSON under fixed keys. The public
 * constructor stamps the current time. The private constructor, whose parameters carry the JSON
 * keys, builds a record from JSON. Equality uses the remote id and the action, while the hash uses
 * only the remote id, so every record for one check-in hashes the same whatever its action.
 */
package com.tellalio.android.argus.check_ins.sync;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.Log;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class CheckInSyncObject
{
    private static final String LOG_TAG = "CheckInSyncObject";
    private static final String JSON_KEY_REMOTE_ID = "remoteId";
    private static final String JSON_KEY_SYNC_ACTION = "syncAction";
    private static final String JSON_KEY_LIVE = "live";
    private static final String JSON_KEY_CREATION_TIME = "creationTime";

    private final String mRemoteId;
    /**
     * Mutable, unlike the id and the time; because hashCode ignores it, changing it never moves a
     * record to another hash bucket.
     */
    private SyncAction mSyncAction;
    private final long mCreationTime;
    private boolean mLive;

    public CheckInSyncObject(@NonNull final String remoteId, @NonNull final SyncAction syncAction, boolean live)
    {
        this(remoteId, syncAction, live, new Date().getTime());
    }

    private CheckInSyncObject(@JsonProperty(JSON_KEY_REMOTE_ID) @NonNull final String remoteId, @JsonProperty(JSON_KEY_SYNC_ACTION) @NonNull final SyncAction syncAction, @JsonProperty(JSON_KEY_LIVE) boolean live, @JsonProperty(JSON_KEY_CREATION_TIME) @Nullable final Long creationTime)
    {
        mRemoteId = remoteId;
        mSyncAction = syncAction;
        mLive = live;
        // A creationTime key missing from the JSON arrives here as null, and the record is then
        // dated to the moment it is read.
        mCreationTime = creationTime != null ? creationTime : new Date().getTime();
    }

    /**
     * Jackson routes each JSON key with no matching property here, so unknown keys are logged as a
     * warning and dropped instead of failing the read.
     */
    @SuppressWarnings("unused")
    @JsonAnySetter
    protected void handleUnknownJsonKeyValuePair(final String key, final Object value)
    {
        final Class clazz = this.getClass();

        Log.w(LOG_TAG, "Object of class \"" + clazz.getCanonicalName() + "\" does not handle property for key \"" + key + "\"");
    }

    @NonNull
    @JsonProperty(JSON_KEY_REMOTE_ID)
    public String getRemoteId()
    {
        return mRemoteId;
    }

    @NonNull
    @JsonProperty(JSON_KEY_SYNC_ACTION)
    public SyncAction getSyncAction()
    {
        return mSyncAction;
    }

    public void setSyncAction(@NonNull final SyncAction syncAction)
    {
        mSyncAction = syncAction;
    }

    @JsonProperty(JSON_KEY_CREATION_TIME)
    public long getCreationTime()
    {
        return mCreationTime;
    }

    @JsonProperty(JSON_KEY_LIVE)
    public boolean isLive()
    {
        return mLive;
    }

    public void setLive(final boolean live)
    {
        mLive = live;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof CheckInSyncObject))
            return false;

        CheckInSyncObject that = (CheckInSyncObject) o;

        // Live and creation time are ignored, so the same id with the same action is one record,
        // while the same id with two different actions gives two records.
        return mRemoteId.equals(that.mRemoteId) && mSyncAction == that.mSyncAction;
    }

    @Override
    public int hashCode()
    {
        return mRemoteId.hashCode();
    }
}
